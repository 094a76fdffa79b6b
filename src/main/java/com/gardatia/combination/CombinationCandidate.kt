/*
 * Pairs a list of Dashboard candidates with one CombinationConfiguration and the DirectoryEntry
 * they came from, and exposes the entry's TLV content as text and the configuration's
 * extended-selection flag. Equality and hashing use only the three constructor values, so the
 * later-set label never affects them.
 */
package com.gardatia.combination

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Dashboard
import com.gardatia.entry.DirectoryEntry
import com.gardatia.util.bytesToString
import com.gardatia.util.toJson2

class CombinationCandidate(
    val candidates: List<Dashboard>,
    val configuration: CombinationConfiguration,
    val directoryEntry: DirectoryEntry
) {
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var label: String
    fun contentAsString(): String {
        // Null TLV content yields an empty string rather than null.
        return directoryEntry.tlv.content?.let {
            bytesToString(it)
        }.orEmpty()
    }

    fun isExtendedSelectionSupported(): Boolean =
        configuration.getExtendedSelectionSupportFlag() == true

    override fun toString(): String {
        return toJson2(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinationCandidate) return false

        if (candidates != other.candidates) return false
        if (configuration != other.configuration) return false
        if (directoryEntry != other.directoryEntry) return false

        return true
    }

    override fun hashCode(): Int {
        var result = candidates.hashCode()
        result = 31 * result + configuration.hashCode()
        result = 31 * result + directoryEntry.hashCode()
        return result
    }


}
