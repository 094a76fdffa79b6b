/*
 * Mutable holder for a byte array that starts empty rather than null.
 */
package com.sdk.oda;

import org.jetbrains.annotations.NotNull;

public final class BytesHolder {
    @NotNull
    public byte[] bytes = new byte[0];
}
