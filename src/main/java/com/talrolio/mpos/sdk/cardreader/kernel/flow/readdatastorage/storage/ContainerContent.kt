/*
 * Pairs a container id with its content bytes; clear() wipes both arrays in place, and
 * toByteArray() hands back the content array itself, not a copy.
 */
package com.talrolio.mpos.sdk.cardreader.kernel.flow.readdatastorage.storage

import com.shared.bytes.ByteArrays
import com.shared.data.ClearableData

internal data class ContainerContent(@JvmField val containerId: ByteArray, @JvmField val content: ByteArray) : ClearableData {
    private constructor(): this(byteArrayOf(), byteArrayOf())

    override fun clear() {
        ByteArrays.clear(containerId)
        ByteArrays.clear(content)
    }

    override fun toByteArray() = content

    /**
     * Mixes the two array content hashes with the usual 31 multiplier, so equal bytes give equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = containerId.contentHashCode()
        result = 31 * result + content.contentHashCode()
        return result
    }
}
