/*
 * Copies a slice of a byte array, and returns a zero-filled array of the requested length instead
 * of throwing when the slice cannot be taken. A Kotlin Result value carries either the copy or the
 * caught failure from the try block to the check that picks the return value.
 */
package com.s.core;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class ByteRanges {

    @NotNull
    public final byte[] copyRange(@NotNull byte[] from, int start, int end) {

        // Negative spans are clamped to zero, so a reversed range gives an empty fallback: start
        // 5, end 2 gives length 0.
        int desiredLength = RangesKt.coerceAtLeast(end - start, 0);
        return copyRangeOrZeros(from, start, end, desiredLength);
    }

    // Falls back to a zero-filled array of the requested length when the range is invalid.
    private static byte[] copyRangeOrZeros(byte[] from, int start, int end, int desiredLength) {


        Object rawResult;
        try {
            Result.Companion companion = Result.Companion;
            // Kotlin's copyOfRange throws when end is past the array size or start is after end;
            // any Throwable is caught below.
            rawResult = Result.constructor_impl(ArraysKt.copyOfRange(from, start, end));
        } catch (Throwable t) {
            Result.Companion companion = Result.Companion;
            rawResult = Result.constructor_impl(ResultKt.createFailure(t));
        }

        if (Result.exceptionOrNull_impl(rawResult) != null) {
            com.s.logging.Logger.Companion logger = com.s.logging.Logger.Companion;
            return new byte[desiredLength];
        }
        // On success the raw Result value is the copied array itself.
        return (byte[]) rawResult;
    }
}
