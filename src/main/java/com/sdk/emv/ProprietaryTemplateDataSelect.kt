/*
 * Collects the optional card application, TLVs and FCI issuer data of a selected application's
 * proprietary template, all mutable and nullable. Equality and hashing cover all six fields in the
 * same order, toString renders the object as JSON through JsonUtil, and clear wipes each present
 * field in place.
 */
package com.sdk.emv

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable
import com.s.util.JsonUtil

internal /**
 * Proprietary Template Data of a selected application.
 */
class ProprietaryTemplateDataSelect(
        /**
         * Application level object.
         */
        var cardApplication: CardApplication?,
        /**
         * ADF Name object.
         */
        var adfName: Tlv?,
        /**
         * Extended Selection object.
         */
        var extendedSelection: Tlv?,
        /**
         * Kernel Identifier object.
         */
        var kernelIdentifier: Tlv?,
        /**
         * Processing Options object.
         */
        var processingOptions: Tlv?,
        /**
         * FCI Issuer Data of the application.
         */
        var fciIssuerData: FciIssuerDataSelect?): Clearable {

    /**
     * Leaves all six fields null.
     */
    private constructor() : this(null, null, null, null, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ProprietaryTemplateDataSelect

        if (cardApplication != other.cardApplication) return false
        if (adfName != other.adfName) return false
        if (extendedSelection != other.extendedSelection) return false
        if (kernelIdentifier != other.kernelIdentifier) return false
        if (processingOptions != other.processingOptions) return false
        if (fciIssuerData != other.fciIssuerData) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable receiver yields 0 for null, so an instance from the
        // empty constructor hashes to 0, since every step computes 31 * 0 + 0.
        var result = cardApplication.hashCode()
        result = 31 * result + adfName.hashCode()
        result = 31 * result + extendedSelection.hashCode()
        result = 31 * result + kernelIdentifier.hashCode()
        result = 31 * result + processingOptions.hashCode()
        result = 31 * result + fciIssuerData.hashCode()
        return result
    }

    override fun toString(): String {
        return JsonUtil.toJson2(this)
    }

    /**
     * Present fields are cleared but kept, unlike in the PPSE data holders, which set their field
     * to null; null fields are skipped, so clearing twice is harmless.
     */
    override fun clear() {
        cardApplication?.clear()
        adfName?.clear()
        extendedSelection?.clear()
        kernelIdentifier?.clear()
        processingOptions?.clear()

        fciIssuerData?.clear()
    }
}
