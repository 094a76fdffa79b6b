/*
 * Exposes header, payload and trailing bytes so FrameMatcher can check any recovered record the
 * same way.
 */
package com.sdk.oda;

import org.jetbrains.annotations.NotNull;

public interface RecoveredData {
    @NotNull
    byte[] headerByte();
    
    @NotNull
    byte[] payload();
    
    @NotNull
    byte[] trailerByte();
}
