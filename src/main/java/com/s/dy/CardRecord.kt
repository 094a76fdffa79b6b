/*
 * Holds a card's AID, feature descriptor and version number TLVs, record set, optional extra TLV
 * and status, and is made only through the nested builder. The builder's copy constructor gives
 * the new record its own RecordSet and copies both TLV contents with copyOf, so edits to those
 * arrays in one record do not reach the other.
 */
package com.s.dy

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.sdk.records.RecordSet

class CardRecord private constructor(
    var aid: String?,
    val featureDescriptor: Tlv,
    val versionNumber: Tlv,
    val records: RecordSet,
    val extraTlv: Tlv?,
    var status: Int
) {

    override fun toString(): String = arrayOf<Any?>(
        records.toString(), status, aid, featureDescriptor.toHexString(), versionNumber.toHexString(),
        extraTlv?.toHexString()
    ).joinToString()

    class CardRecordBuilder(
        private val records: RecordSet, private val status: Int
    ) {
        var extraTlv: Tlv? = null
        var aid: String? = null
        var featureDescriptor: Tlv = Tlv(EmvTag.CARD_FEATURE_DESCRIPTOR.tagValue())
        var versionNumber: Tlv = Tlv(EmvTag.CARD_FEATURE_VERSION_NUMBER.tagValue())

        constructor(cardRecord: CardRecord) : this(RecordSet(cardRecord.records), cardRecord.status) {
            featureDescriptor.content = cardRecord.featureDescriptor.content?.copyOf()
            versionNumber.content = cardRecord.versionNumber.content?.copyOf()
            extraTlv = cardRecord.extraTlv?.copy()
            aid = cardRecord.aid
        }

        // The builder's TLV objects are passed as they are, so changing featureDescriptor.content
        // on the builder after build also changes the built record.
        fun build(): CardRecord {
            return CardRecord(
                aid, featureDescriptor, versionNumber, records, extraTlv, status
            )
        }
    }
}
