/*
 * Pairs a TLV element with the format to apply to its value.
 */
package com.talrolio.mpos.sdk.core.emv.tlv

internal data class TlvValueFormat(
        val tlv: Tlv,
        val format: TlvFormat
)
