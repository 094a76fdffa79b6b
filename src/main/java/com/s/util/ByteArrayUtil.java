/*
 * Converts byte arrays to hex text and decodes decimal digits stored one per byte or packed two
 * per byte as BCD. toLong splits bytes into nibbles and accumulates them in base ten, and
 * toDecimal divides that result by a power of ten.
 */
package com.s.util;

import org.jetbrains.annotations.NotNull;

public final class ByteArrayUtil {
    @NotNull
    public static final String toHexString(@NotNull byte[] value) {
        StringBuilder hex = new StringBuilder(value.length * 2);

        for (byte b : value) {
            hex.append(HexUtil.toHex(b));
        }

        return hex.toString();
    }

    public static final int parseDecimal(@NotNull byte[] bytes, int from, int to) {
        int value = 0;

        // The to index is inclusive: digits {1, 2, 3} with from 0 and to 2 give 123.
        for (int index = from; index <= to; index++) {
            value = value * 10 + bytes[index];
        }

        return value;
    }

    @NotNull
    public static final byte[] splitNibbles(@NotNull byte[] bytes) {
        byte[] result = new byte[bytes.length << 1];
        int index = 0;

        for (byte nibbleValue : bytes) {
            // The unsigned shift and the mask give the high nibble even for negative bytes: 0x9A
            // gives 9, then 10.
            int high = nibbleValue >>> 4 & 0xF;
            result[index++] = (byte) high;
            int low = nibbleValue & 0xF;
            result[index++] = (byte) low;
        }

        return result;
    }

    public static final long toLong(@NotNull byte[] bytes) {
        byte[] nibbles = splitNibbles(bytes);
        long value = 0L;

        for (byte nibble : nibbles) {
            // Each nibble counts as one decimal digit: bytes {0x12, 0x34} give 1234.
            value = value * 10L + nibble;
        }

        return value;
    }

    public static final double toDecimal(@NotNull byte[] bytes, int decimais) {
        // Example: bytes {0x12, 0x34} with 2 decimals give 1234 / 100 = 12.34.
        return (double) toLong(bytes) / Math.pow(10.0, (double) decimais);
    }
}
