package com.s.dy

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.sdk.records.RecordSet

/**
 * Adapts one CardRecord to the RecoveryLog interface: status, records and the extra TLV are read
 * from the held record, load swaps in a copy built from another record, and clear resets the held
 * record in place. The no-argument constructor starts from a RecordSet built from null bytes and
 * status 0. matches checks the stored AID, feature descriptor and version number against given
 * matching data.
 */
class TearingRecoveryLog private constructor(internal var cardRecord: CardRecord) : RecoveryLog {

    private constructor(builder: CardRecord.CardRecordBuilder) : this(builder.build())

    constructor() : this(CardRecord.CardRecordBuilder(RecordSet(null as ByteArray?), 0))

    override val status: Int
        get() = cardRecord.status

    override val records: RecordSet
        get() = cardRecord.records

    override fun readTlv(): Tlv? = cardRecord.extraTlv

    /**
     * Status and the extra TLV are not checked, so a log holding only those still counts as empty.
     */
    override fun isEmpty(): Boolean = cardRecord.records.items.isEmpty() &&
            cardRecord.aid.isNullOrEmpty() &&
            cardRecord.featureDescriptor.content == null &&
            cardRecord.versionNumber.content == null

    /**
     * Target entries whose id has no stored match get null data, replacing anything they held.
     */
    override fun fillRecords(target: RecordSet): Unit = target.forEachEntry { entry ->
        val storedEntry = cardRecord.records.find(entry.header.id)
        entry.data = storedEntry?.data?.copyOf()
    }

    override fun load(source: CardRecord) {
        val previousAid = source.aid
        val previousFeDescriptor = source.featureDescriptor.content
        val previousVerNumber = source.versionNumber.content
        val builder = CardRecord.CardRecordBuilder(source)
        cardRecord = builder.build()
    }

    /**
     * Two null AIDs count as equal, and the stored feature descriptor must be non-null and equal
     * the given bytes. The given version content must be non-null, and a null stored version
     * content is compared as an empty array, so it matches only empty given content.
     */
    override fun matches(other: TearingRecoveryLogMatchingData): Boolean {
        val expAid = other.candidateAid
        val actualAid = cardRecord.aid

        val expFeDescriptor = other.cardFeatureDescriptor?.toByteArray()
        val actFeDescriptor = cardRecord.featureDescriptor.content
        val expVerNumber = other.cardVersionNumber?.toByteArray()
        val actVerNumber = cardRecord.versionNumber.toByteArray()

        val currentFeDescriptor = cardRecord.featureDescriptor.content

        return other.candidateAid == cardRecord.aid &&
                currentFeDescriptor != null &&
                expFeDescriptor != null &&
                currentFeDescriptor.contentEquals(expFeDescriptor) &&
                other.cardVersionNumber != null &&
                other.cardVersionNumber.content != null &&
                other.cardVersionNumber.content.contentEquals(cardRecord.versionNumber.content ?: ByteArray(0))
    }

    override fun clear(): Unit = cardRecord.run {
        featureDescriptor.clear()
        versionNumber.clear()
        records.clear()
        extraTlv?.clear()
        aid = null
        status = 0
    }

    override fun toString(): String = cardRecord.toString()

    /**
     * CardRecord does not override equals, so two logs are equal only when they hold the same
     * CardRecord instance.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is TearingRecoveryLog && cardRecord == other.cardRecord

    override fun hashCode(): Int = cardRecord.hashCode()
}
