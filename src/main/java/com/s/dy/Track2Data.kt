/*
 * Unpacks raw track bytes with NibbleUtils and splits them at the 0x0D delimiter. The part before
 * it is returned by firstPart, and the digits after it give an ExpiryDate. Both are computed
 * lazily, and without a delimiter the first part is empty and the expiry is null.
 */
package com.s.dy

import com.sdk.bytes.ByteUtils
import com.s.ds.Clearable
import com.s.util.LazyFactory
import com.sdk.util.NibbleUtils
import com.sdk.util.ToStringHelper

class Track2Data(
    rawData: ByteArray?
) : Clearable {

    private val delimiter: Byte = 0x0D
    private val bytes: ByteArray = rawData?.let { NibbleUtils.unpack(it) } ?: ByteArray(0)
    private val skip = 2
    private val span = 3

    // Lazy initialized first part
    private val firstPartLazy = LazyFactory.create {
        val index = bytes.indexOf(delimiter)
        if (index >= 0) bytes.copyOfRange(0, index) else ByteArray(0)
    }

    // Expiry date read from the digits following the delimiter
    val secondPart : Lazy<ExpiryDate?> = LazyFactory.create {
        val index = bytes.indexOf(delimiter)
        if (index < 0) return@create null

        // Year comes from positions index+1 and index+2 and month from index+3 and index+4; e.g. a
        // delimiter at 16 reads 17–18 and 19–20, and the two-value constructor yields the month's
        // last day.
        ExpiryDate(
            NibbleUtils.digitsToInt(bytes, index + 1, index + 2),
            NibbleUtils.digitsToInt(bytes, index + 1 + skip, index + 1 + span)
        )
    }

    override fun toString(): String = ToStringHelper.describe(this)

    fun firstPart(): ByteArray = firstPartLazy.value

    override fun clear(): Unit = run {
        ByteUtils.wipe(firstPart())
        ByteUtils.wipe(bytes)
    }
}
