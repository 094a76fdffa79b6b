/*
 * Holds the optional TLVs and template for a selected application, each defaulting to null or
 * false, and renders itself as JSON in toString.
 */
package com.galvevik.selection

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.s.util.JsonUtil
import com.sdk.emv.ProprietaryTemplateDataSelect

data class TlvBundle(
    val dfName: Tlv? = null,
    val proprietaryTemplate : ProprietaryTemplateDataSelect? = null,
    val applicationLabel : Tlv? = null,
    val additionalTlv: Tlv? = null,
    val flagged: Boolean=false
) {
    override fun toString(): String {
        return JsonUtil.toJson(this)
    }
}
