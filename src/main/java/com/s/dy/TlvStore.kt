/*
 * Wraps raw bytes and parses them into TLVs once, at construction, and a parse failure yields an
 * empty list. The DATA_STORE tagged TLVs are filtered from that list, while hasDataStore is true
 * when the bytes are non-empty and any TLV parsed, not only a DATA_STORE one. Equality and hashing
 * go by byte content.
 */
package com.s.dy

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.sdk.bytes.ByteUtils
import com.sdk.secure.SecureBytes

class TlvStore(
    private val data: ByteArray
) : SecureBytes {

    constructor() : this(ByteArray(0))

    val version: Int = 1
    val tlvs: List<Tlv> = runCatching { ByteUtils.parseTlvs(data) }.getOrDefault(emptyList())
    val dataStoreTlvs: List<Tlv> = tlvs.filter { it.tag == EmvTag.DATA_STORE.tagValue() }
    val hasDataStore: Boolean = data.isNotEmpty() && tlvs.isNotEmpty()

    /**
     * Returns the held array itself, the same one clear passes to ByteUtils.wipe.
     */
    override fun toByteArray(): ByteArray = data

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != TlvStore::class.java) return false
        other as TlvStore
        if (!data.contentEquals(other.data)) return false
        if (hasDataStore != other.hasDataStore) return false
        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + hasDataStore.hashCode()
        return result
    }

    override fun clear(): Unit = ByteUtils.wipe(data)

    override fun toString(): String = "WriteDataStorageTemplate(content=${data.contentToString()})"

    companion object {
        @JvmField
        var counter: Int = 0
        @JvmField
        var cachedId: Int = 0

        // Refreshes the cached process start time once every 8937478 calls
        @JvmStatic
        fun nextId(): Int {
            // The first call has counter 0, so it reads the process start time; calls 2 to 8937478
            // return the cached value, and call 8937479 refreshes it.
            val id = counter % 8937478
            counter++
            if (id != 0) return cachedId
            cachedId = android.os.Process.getStartElapsedRealtime().toInt()
            return cachedId
        }
    }
}
