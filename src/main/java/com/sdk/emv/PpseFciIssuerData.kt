/*
 * Holds the nullable list of PPSE directory entries, with value equality over that list and a
 * clear that wipes every entry before dropping the list.
 */
package com.sdk.emv

import com.s.ds.Clearable

internal /**
 * FCI Issuer Data for the PPSE, holding its directory entries.
 */class PpseFciIssuerData(
        /**
         * Directory entries.
         */
        var directoryEntries: List<DirectoryEntry>?) : Clearable {

    override fun toString(): String {
        return "FciIssuerDataPpse(directoryEntries=$directoryEntries)"
    }

    private constructor(): this(null)

    /**
     * After this, directoryEntries is null, so the instance equals any other whose list is null
     * and hashes to 0.
     */
    override fun clear() {
        directoryEntries?.forEach { it.clear() }
        directoryEntries = null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PpseFciIssuerData) return false

        return if (directoryEntries != other.directoryEntries) false else true
    }

    override fun hashCode(): Int {
        return directoryEntries?.hashCode() ?: 0
    }
}
