/*
 * Defines a type that can render itself as bytes, plus a static helper that hex-encodes that byte
 * form through ByteArrayUtil.
 */
package com.s.bytes;

import com.s.util.ByteArrayUtil;

import org.jetbrains.annotations.NotNull;

public interface ByteArrayConvertible {

    @NotNull
    byte[] toByteArray();


    final class DefaultImpls {
        @NotNull
        public static String toHexString(@NotNull ByteArrayConvertible instance) {
            return ByteArrayUtil.toHexString(instance.toByteArray());
        }
    }
}
