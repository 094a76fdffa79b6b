package com.sdk.emv

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable

/**
 * One PPSE directory entry, including where it appeared in the card data.
 */
internal /**
 * Directory Entry of the PPSE.
 *
 * @property adfName ADF Name object
 * @property cardApplication Application level object
 * @property kernelIdentifier Kernel Identifier object
 * @property extendedSelection Extended Selection object
 * @property orderInData Position of the entry within the card data
 */
class DirectoryEntry
constructor(
        val adfName: Tlv,
        val cardApplication: CardApplication,
        val kernelIdentifier: Tlv,
        val extendedSelection: Tlv,
        private val orderInData: Int): Clearable {

    // orderInData takes part, so identical entries at different positions are not equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DirectoryEntry

        if (adfName != other.adfName) return false
        if (cardApplication != other.cardApplication) return false
        if (kernelIdentifier != other.kernelIdentifier) return false
        if (extendedSelection != other.extendedSelection) return false
        if (orderInData != other.orderInData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = adfName.hashCode()
        result = 31 * result + cardApplication.hashCode()
        result = 31 * result + kernelIdentifier.hashCode()
        result = 31 * result + extendedSelection.hashCode()
        // Example: with orderInData 2, the result becomes 31 * previous + 2.
        result = 31 * result + orderInData
        return result
    }

    override fun toString(): String {
        return "DirectoryEntry(adfName=$adfName, cardApplication=$cardApplication, kernelIdentifier=$kernelIdentifier, extendedSelection=$extendedSelection, orderInData=$orderInData)"
    }

    // orderInData is a plain Int and stays unchanged. Every Tlv and the application are wiped in
    // place.
    override fun clear() {
        adfName.clear()
        cardApplication.clear()
        kernelIdentifier.clear()
        extendedSelection.clear()
    }
}
