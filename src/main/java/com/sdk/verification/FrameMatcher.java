/*
 * Checks that a RecoveredData frame carries fixed header and trailer bytes and a payload equal to
 * the byte given at construction.
 */
package com.sdk.verification;

import com.sdk.oda.RecoveredData;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class FrameMatcher {
    private final byte[] trailer;
    private final byte[] header;
    private final byte[] middle;
    public FrameMatcher(byte headerByte) {
        header = new byte[] {headerByte};
        middle = new byte[] {106};
        trailer = new byte[] {-68};
    }
    /**
     * The constructor byte is stored in the field named header but compared with payload, while
     * the 106 in middle is compared with headerByte; each side must be exactly one byte long.
     */
    public final boolean matches(@NotNull RecoveredData data) {
        return  Arrays.equals(data.headerByte(), middle) && 
                Arrays.equals(data.trailerByte(), trailer) && 
                Arrays.equals(data.payload(), header);
    }
}
