/*
 * Combines clearing with byte conversion; its hex helper delegates to ByteArrayConvertible's, so
 * both produce the same text.
 */
package com.s.bytes;

import org.jetbrains.annotations.NotNull;

public interface ClearableByteArray extends Clearable, ByteArrayConvertible {
    final class DefaultImpls {
        @NotNull
        public static String toHexString(@NotNull ClearableByteArray instance) {
            return ByteArrayConvertible.DefaultImpls.toHexString(instance);
        }
    }
}
