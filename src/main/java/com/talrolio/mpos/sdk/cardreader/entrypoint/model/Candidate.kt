/*
 * Represents an application candidate for entry-point selection. It is built either from external
 * candidate data or from a combination configuration plus an optional extended-selection TLV. Both
 * secondary constructors feed the primary one. The external path carries the real priority
 * indicator but turns extended selection off, while the configuration path leaves the indicator
 * empty. Priority is fixed at construction and the selection string is derived on demand. Equality
 * and hashing use only the six identity fields.
 */
package com.talrolio.mpos.sdk.cardreader.entrypoint.model

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration
import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.external.ApplicationCandidateData
import com.shared.util.HexUtil
import com.s.util.JsonUtil
import com.shared.util.toPriority

internal class Candidate(
    val adfName: String,
    val applicationIdentifier: String,
    val kernelId: String,
    private val priorityIndicator: Tlv,
    private val extendedSelectionSupportFlag: Boolean?,
    val extendedSelection: Tlv,
    val deferredAuthorizationSupported: Boolean,
    val dataStorageSupported: Boolean,
    private val extendedLoggingSupported: Boolean,
    private val tearingRecoverySupported: Boolean,
    val dataContainerReadList: List<ByteArray>
) {
    /**
     * Fallback used when the indicator has no content or its first byte does not decode to a value
     * above minPriority.
     */
    private val defaultPriority = 0x0F
    private var minPriority = 0x00
    /**
     * Evaluated once, in declaration order after minPriority, from the first content byte only.
     * For example, a decoded value of 0 fails the greater-than-zero check and becomes 0x0F (15),
     * as does a null or empty content.
     */
    val priority: Int = priorityIndicator.content?.firstOrNull()?.toPriority()
        ?.takeIf { it > minPriority } ?: defaultPriority

    val isExtendedLoggingSupported: Boolean
        get() = extendedLoggingSupported

    val isTearingRecoverySupported: Boolean
        get() = tearingRecoverySupported

    /**
     * Extended selection is forced off and given an empty EXTENDED_SELECTION TLV, so
     * selectionString for these candidates yields just the ADF name.
     */
    constructor(data: ApplicationCandidateData) : this(
        adfName = data.adfName,
        applicationIdentifier = data.applicationIdentifier,
        kernelId = data.kernelId,
        priorityIndicator = Tlv(
            EmvTag.APPLICATION_PRIORITY_INDICATOR.tag(),
            data.applicationPriorityIndicator
        ),
        extendedSelectionSupportFlag = false,
        extendedSelection =  Tlv(EmvTag.EXTENDED_SELECTION.tag()), // ext selection
        deferredAuthorizationSupported = data.deferredAuthorizationSupported,
        dataStorageSupported = data.dataStorageSupported,
        extendedLoggingSupported = data.extendedLoggingSupported,
        tearingRecoverySupported = data.tearingRecoverySupported,
        dataContainerReadList = data.dataContainerReadList
    )

    /**
     * The AID doubles as the ADF name. The priority indicator has no content, so priority is
     * always the 0x0F default. A null selection TLV or a null read list is replaced by an empty
     * one.
     */
    constructor(selectionTlv: Tlv?, combinationConfiguration: CombinationConfiguration) : this(
        adfName = combinationConfiguration.applicationIdentifier,
        applicationIdentifier = combinationConfiguration.applicationIdentifier,
        kernelId = combinationConfiguration.kernelId,
        priorityIndicator = Tlv(EmvTag.APPLICATION_PRIORITY_INDICATOR.tag()),
        extendedSelectionSupportFlag = combinationConfiguration.getExtendedSelectionSupportFlag(),
        extendedSelection = selectionTlv ?: Tlv(EmvTag.EXTENDED_SELECTION.tag()),
        deferredAuthorizationSupported = combinationConfiguration.deferredAuthorizationSupported,
        dataStorageSupported = combinationConfiguration.dataStorageSupported,
        extendedLoggingSupported = combinationConfiguration.extendedLoggingSupported,
        tearingRecoverySupported = combinationConfiguration.tearingRecoverySupported,
        dataContainerReadList = combinationConfiguration.dataContainerReadList ?: emptyList()
    )

    /**
     * A null support flag counts as off. For example, ADF name A000000003 with extended content
     * 0102 and the flag true gives A0000000030102, while the same content with the flag false
     * gives A000000003.
     */
    fun selectionString(): String {
        return StringBuilder(adfName).run {
            if (extendedSelectionSupportFlag == true && extendedSelection.content != null) {
                append(extendedSelection.content?.let { HexUtil.toHex(it) })
            }
            toString()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Candidate

        // The support booleans and dataContainerReadList are not compared, so candidates differing
        // only there are equal.
        if (adfName != other.adfName) return false
        if (applicationIdentifier != other.applicationIdentifier) return false
        if (kernelId != other.kernelId) return false
        if (priorityIndicator != other.priorityIndicator) return false
        if (extendedSelectionSupportFlag != other.extendedSelectionSupportFlag) return false
        if (extendedSelection != other.extendedSelection) return false

        return true
    }

    /**
     * Hashes exactly the fields equals compares, which keeps equal candidates in the same hash
     * bucket. A null flag contributes 0.
     */
    override fun hashCode(): Int {
        var result = adfName.hashCode()
        result = 31 * result + applicationIdentifier.hashCode()
        result = 31 * result + kernelId.hashCode()
        result = 31 * result + priorityIndicator.hashCode()
        result = 31 * result + (extendedSelectionSupportFlag?.hashCode() ?: 0)
        result = 31 * result + extendedSelection.hashCode()
        return result
    }

    override fun toString(): String = JsonUtil.toJson2(this)
}
