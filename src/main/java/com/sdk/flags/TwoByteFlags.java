/*
 * Wraps a two-byte buffer through the base container, keeps the entries at index 0 and 1, and
 * answers six bit queries against them.
 */
package com.sdk.flags;

import com.sdk.bytedata.ByteInfoContainer;
import com.sdk.byteinfo.ByteInfo;

import org.jetbrains.annotations.Nullable;

public final class TwoByteFlags extends ByteInfoContainer {

    /**
     * Never assigned, so it keeps the default 0 and firstTlv is the entry at index 0.
     */
    private int firstIndex;
    private final int secondIndex;
    public final ByteInfo firstTlv;
    public final ByteInfo secondTlv;

    public TwoByteFlags(@Nullable byte[] data) {
        super(data, 2);
        secondIndex = 1;
        // Both lookups run after super(data, 2) has built the list, and the two entries stay fixed
        // for the object's life.
        firstTlv = getByteInfoList().get(firstIndex);
        secondTlv = getByteInfoList().get(secondIndex);
    }

    public final boolean hasEighthFlagOnFirst() {
        return firstTlv.isSet(ByteInfo.ByteInfoType.EIGHTH);
    }

    public final boolean hasSeventhFlagOnFirst() {
        return firstTlv.isSet(ByteInfo.ByteInfoType.SEVENTH);
    }

    public final boolean hasSixthFlagOnFirst() {
        return firstTlv.isSet(ByteInfo.ByteInfoType.SIXTH);
    }

    public final boolean hasEighthFlagOnSecond() {
        return secondTlv.isSet(ByteInfo.ByteInfoType.EIGHTH);
    }

    public final boolean hasSecondFlagOnSecond() {
        return secondTlv.isSet(ByteInfo.ByteInfoType.SECOND);
    }

    public final boolean hasFirstFlagOnSecond() {
        return secondTlv.isSet(ByteInfo.ByteInfoType.FIRST);
    }
}
