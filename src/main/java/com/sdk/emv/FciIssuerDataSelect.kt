package com.sdk.emv

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.ds.Clearable
import com.s.util.JsonUtil

/**
 * Holds the DF Name, the FCI Proprietary Template and the issuer discretionary tags.
 */
internal /**
 * FCI Issuer Data of a selected application.
 *
 * @property dfName DF Name object
 * @property fciProprietaryTemplate FCI Proprietary Template parent object
 * @property issuerDiscretionaryData Tags of the FCI Issuer Discretionary Data
 */
class FciIssuerDataSelect
constructor(
        var dfName: Tlv,
        var fciProprietaryTemplate: Tlv,
        val issuerDiscretionaryData: List<Tlv>): Clearable {

    // All three fields take part, matching the fields hashed in hashCode().
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FciIssuerDataSelect

        if (dfName != other.dfName) return false
        if (fciProprietaryTemplate != other.fciProprietaryTemplate) return false
        if (issuerDiscretionaryData != other.issuerDiscretionaryData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dfName.hashCode()
        result = 31 * result + fciProprietaryTemplate.hashCode()
        result = 31 * result + issuerDiscretionaryData.hashCode()
        return result
    }

    override fun toString(): String {
        return JsonUtil.toJson2(this)
    }

    // Clears the objects in place. The discretionary list keeps its elements, now cleared, and no
    // reference is nulled.
    override fun clear() {
        dfName.clear()
        fciProprietaryTemplate.clear()

        issuerDiscretionaryData.forEach { it.clear() }
    }
}
