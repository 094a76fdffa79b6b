/*
 * Splits a signed dynamic-data record into a one-byte header, two single bytes and a length byte.
 * Then come a nested DynamicApplicationData block of that length, a variable trailer, a 20-byte
 * digest and a final one-byte checksum. The trailer size is whatever remains after reserving the
 * last 21 bytes. Through RecoveredData it exposes the header, payload and checksum bytes, and a
 * static helper caches the Android thread id.
 */
package com.sdk.cda;

import com.sdk.bytes.ByteReader;
import com.sdk.oda.RecoveredData;
import com.sdk.util.Hex;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class SignedDynamicData implements RecoveredData {
    private final byte[] input;
    private final AtomicInteger cursor;
    private final ByteReader reader;
    private final int headerSize;
    @NotNull
    final byte[] seed;
    @NotNull
    final byte[] keyBytes;
    @NotNull
    final byte[] payload;
    @NotNull
    final DynamicApplicationData billing;
    @NotNull
    final byte[] trailer;
    @NotNull
    final byte[] digest;
    @NotNull
    private final byte[] headerBytes;
    @NotNull
    private final byte[] checksumBytes;

    public SignedDynamicData(@NotNull byte[] input, @NotNull ByteReader reader, boolean withAccessories) {
        this.input = input;
        this.reader = reader;
        this.cursor = new AtomicInteger(0);
        this.headerSize = 21;
        this.headerBytes = this.readBytes(1);
        this.payload = this.readBytes(1);
        this.keyBytes = this.readBytes(1);
        this.seed = this.readBytes(1);
        // The seed byte gives the nested block length, and the nested object reparses that slice
        // from its own offset 0 with the same reader.
        this.billing = new DynamicApplicationData(this.readBytes(ArraysKt.first(this.seed)), withAccessories, reader);
        // Reserves 21 bytes for the digest plus the checksum. With a 60-byte input and seed 10 the
        // cursor is at 14 here, so the trailer spans 14..39, the digest 39..59 and the checksum
        // 59..60.
        this.trailer = this.readBytes(input.length - (this.cursor.get() + this.headerSize));
        this.digest = this.readBytes(20);
        this.checksumBytes = this.readBytes(1);
    }
    
    @Override
    @NotNull
    public final byte[] headerByte() { return this.headerBytes; }
    
    @Override
    @NotNull
    public final byte[] payload() { return this.payload; }
    
    /**
     * Exposes the final checksum byte, not the trailer field, as the trailing byte that
     * FrameMatcher compares.
     */
    @Override
    @NotNull
    public final byte[] trailerByte() { return this.checksumBytes; }
    
    private final byte[] readBytes(int index) {
        return this.reader.copyRange(this.input, this.cursor.getAndAdd(index), this.cursor.get());}
    
    @Override
    @NotNull
    public final String toString() { return Hex.toHex(this.input);}
    
    // Refreshes the cached thread id on every 5715186th call.
    public static int nextThreadId() {
        int i = counter;
        // The first call sees counter 0, so it fetches the id at once; later calls return the
        // cached value until counter reaches a multiple again.
        int remainder = i % 5715186;
        counter = i + 1;
        if (remainder != 0) { return lastThreadId;}
        return lastThreadId = android.os.Process.myTid();
    }

    public static int lastThreadId;
    public static int counter;
}
