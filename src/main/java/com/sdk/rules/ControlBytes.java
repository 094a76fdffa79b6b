/*
 * Unpacks a two-byte control value into booleans, one per tested bit, read once in the constructor
 * from the ByteInfo list that Clearable builds. All eight bits of the first byte are captured,
 * along with the EIGHTH and SEVENTH bits of the second byte. The public fields feed the matching
 * checks.
 */
package com.sdk.rules;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.sdk.bits.ByteInfo;
import com.s.ds.Clearable;

import org.jetbrains.annotations.Nullable;

public final class ControlBytes extends Clearable {
    /**
     * Never assigned, so it keeps Java's default value of 0 and the first-byte fields all read
     * list entry 0.
     */
    private int firstByteIndex;
    private final int secondByteIndex;
    private final boolean byte1Bit8;
    private final boolean byte1Bit7;
    public final boolean cvmFlag;
    public final boolean byte1Bit5;
    public final boolean byte1Bit4;
    public final boolean byte1Bit3;
    private final boolean byte1Bit2;
    public final boolean byte1Bit1;
    public final boolean byte2Bit8;
    public final boolean sdksFlag;

    private ControlBytes(@Nullable final byte[] bytes) {
        // Clearable receives the raw bytes with 2 as the byte count. The bit reads below rely on
        // it exposing at least two ByteInfo entries.
        super(bytes, 2);
        this.secondByteIndex = 1;
        this.byte1Bit8 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.EIGHTH);
        this.byte1Bit7 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.SEVENTH);
        this.cvmFlag = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.SIXTH);
        this.byte1Bit5 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.FIFTH);
        this.byte1Bit4 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.FOURTH);
        this.byte1Bit3 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.THIRD);
        this.byte1Bit2 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.SECOND);
        this.byte1Bit1 = this.getByteInfoList().get(this.firstByteIndex).isSet(ByteInfo.Bit.FIRST);
        // The second byte is read by the literal index 1, not through secondByteIndex.
        this.byte2Bit8 = this.getByteInfoList().get(1).isSet(ByteInfo.Bit.EIGHTH);
        this.sdksFlag = this.getByteInfoList().get(1).isSet(ByteInfo.Bit.SEVENTH);
    }

    public ControlBytes(@Nullable final Tlv tlv) {
        // A null TLV passes null bytes on to Clearable instead of failing here.
        this((tlv == null) ? null : tlv.getContent());
    }
}
