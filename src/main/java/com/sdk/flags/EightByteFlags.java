/*
 * Wraps an eight-byte buffer through the base container and reads two flags from the entry at
 * index 1.
 */
package com.sdk.flags;

import com.sdk.bytedata.ByteInfoContainer;
import com.sdk.byteinfo.ByteInfo;

import org.jetbrains.annotations.Nullable;

public final class EightByteFlags extends ByteInfoContainer {

    private final int secondIndex = 1;

    /**
     * Field initializers run after super returns, so the list is already filled here.
     */
    public final boolean hasSecondFlag = getByteInfoList().get(secondIndex).isSet(ByteInfo.ByteInfoType.SECOND);
    public final boolean hasFirstFlag = getByteInfoList().get(secondIndex).isSet(ByteInfo.ByteInfoType.FIRST);

    public EightByteFlags(@Nullable byte[] bytes) {
        super(bytes, 8);
    }
}
