package com.s.dy

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.sdk.card.CardFeatureDescriptor

/**
 * Carries the AID, feature descriptor and version number TLV that a recovery log is checked
 * against, with equals, hashCode and toString taken over all three fields.
 */
class TearingRecoveryLogMatchingData(
    val candidateAid: String?,
    val cardFeatureDescriptor: CardFeatureDescriptor?,
    val cardVersionNumber: Tlv?
) {
    override fun equals(other: Any?): Boolean =
        this === other || other is TearingRecoveryLogMatchingData &&
                candidateAid == other.candidateAid &&
                cardFeatureDescriptor == other.cardFeatureDescriptor &&
                cardVersionNumber == other.cardVersionNumber

    /**
     * Null fields count as 0, so all-null data hashes to 0; with only candidateAid set, the hash
     * is its hashCode times 961.
     */
    override fun hashCode(): Int =
        (((candidateAid?.hashCode() ?: 0) * 31 + (cardFeatureDescriptor?.hashCode() ?: 0))
                * 31 + (cardVersionNumber?.hashCode() ?: 0))

    override fun toString(): String = "TearingRecoveryLogMatchingData(" +
            "candidateAid=$candidateAid, " +
            "cardFeatureDescriptor=$cardFeatureDescriptor, " +
            "cardVersionNumber=$cardVersionNumber" +
            ")"
}
