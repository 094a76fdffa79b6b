/*
 * Wraps an eight-entry ByteInfo list and exposes bits of its first and last entries as read-write
 * Boolean properties. The secondary constructors all lead to the primary one: hex text becomes
 * bytes, and bytes become ByteInfo values. Getters and setters act directly on the stored ByteInfo
 * objects, so setting a property changes this instance's entries. copy builds a new instance from
 * the copy() of every entry.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.shared.base.ByteInfoBase
import com.shared.model.ByteInfo
import com.shared.model.ByteInfo.ByteInfoType
import com.shared.util.HexUtil

class FormFactorIdentifier(private val byteList: List<ByteInfo> = listOf()) : ByteInfoBase(byteList, 8) {

    constructor(bytes: ByteArray) : this(bytes.map { ByteInfo(it) })
    constructor(hex: String) : this(HexUtil.getByteArrayFromByteString(hex))

    private val byteInfoIndexInitialTechnology = 0
    private val byteInfoIndexTerminalTechnology = 7

    /**
     * Both references are captured once at construction, so they stay bound to the entries at
     * indexes 7 and 0 of byteInfoList for the object's lifetime.
     */
    private val terminalTechnology = byteInfoList[byteInfoIndexTerminalTechnology]
    private val initialTechnology = byteInfoList[byteInfoIndexInitialTechnology]

    /**
     * lastByteBit1 to lastByteBit4 map to FIRST through FOURTH of the entry at index 7.
     * firstByteBit8 down to firstByteBit5 map to EIGHTH through FIFTH of the entry at index 0.
     */
    var lastByteBit1: Boolean
        get() = terminalTechnology.getBit(ByteInfoType.FIRST)
        set(value) = terminalTechnology.setBit(ByteInfoType.FIRST, value)
    var lastByteBit2: Boolean
        get() = terminalTechnology.getBit(ByteInfoType.SECOND)
        set(value) = terminalTechnology.setBit(ByteInfoType.SECOND, value)
    var lastByteBit3: Boolean
        get() = terminalTechnology.getBit(ByteInfoType.THIRD)
        set(value) = terminalTechnology.setBit(ByteInfoType.THIRD, value)
    var lastByteBit4: Boolean
        get() = terminalTechnology.getBit(ByteInfoType.FOURTH)
        set(value) = terminalTechnology.setBit(ByteInfoType.FOURTH, value)
    var firstByteBit8: Boolean
        get() = initialTechnology.getBit(ByteInfoType.EIGHTH)
        set(value) = initialTechnology.setBit(ByteInfoType.EIGHTH, value)
    var firstByteBit7: Boolean
        get() = initialTechnology.getBit(ByteInfoType.SEVENTH)
        set(value) = initialTechnology.setBit(ByteInfoType.SEVENTH, value)
    var firstByteBit6: Boolean
        get() = initialTechnology.getBit(ByteInfoType.SIXTH)
        set(value) = initialTechnology.setBit(ByteInfoType.SIXTH, value)
    var firstByteBit5: Boolean
        get() = initialTechnology.getBit(ByteInfoType.FIFTH)
        set(value) = initialTechnology.setBit(ByteInfoType.FIFTH, value)

    fun copy(): FormFactorIdentifier {
        return FormFactorIdentifier(byteInfoList.map { it.copy() })
    }
}
