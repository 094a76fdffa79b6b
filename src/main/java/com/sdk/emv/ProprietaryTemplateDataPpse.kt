package com.sdk.emv

import com.s.ds.Clearable

/**
 * Proprietary Template Data of the PPSE.
 *
 * @property fciIssuerData FCI Issuer Data for PPSE, operating on a list of directory entries
 */
internal class ProprietaryTemplateDataPpse(
        var fciIssuerData: PpseFciIssuerData?) : Clearable {

    override fun toString(): String {
        return "ProprietaryTemplateDataPpse(fciIssuerData=${fciIssuerData})"
    }

    /**
     * Builds an instance with no FCI Issuer Data.
     */
    private constructor() : this(null)

    /**
     * Clears the nested data first, then drops the reference.
     */
    override fun clear() {
        fciIssuerData?.clear()
        fciIssuerData = null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProprietaryTemplateDataPpse) return false

        // Two instances without FCI Issuer Data compare equal.
        return if (fciIssuerData != other.fciIssuerData) false else true
    }

    override fun hashCode(): Int {
        return fciIssuerData?.hashCode() ?: 0
    }
}
