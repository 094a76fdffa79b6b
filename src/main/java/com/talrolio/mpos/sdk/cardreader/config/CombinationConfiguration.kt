/*
 * Holds the settings for one application identifier and kernel pairing: some support flags and a
 * data container read list are set directly, while entry point limits and flags are read through
 * the nested EntryPointConfigurationData. Every getter returns null when that nested data is
 * absent. toString serializes the whole object through JsonUtil.
 */
package com.talrolio.mpos.sdk.cardreader.config

import com.s.dp.AmountSet
import com.s.util.JsonUtil

/**
 * kernelId is the only property that can be reassigned after construction, and as a data class
 * property it takes part in equals and hashCode, so changing it changes both.
 */
data class CombinationConfiguration(
    val applicationIdentifier: String,
    var kernelId: String,
    val entryPointConfigurationData: EntryPointConfigurationData?,
    val deferredAuthorizationSupported: Boolean,
    val dataStorageSupported: Boolean,
    val extendedLoggingSupported: Boolean,
    val tearingRecoverySupported: Boolean,
    val dataContainerReadList: List<ByteArray>?
) {

    fun getStatusCheckSupported(): Boolean? = entryPointConfigurationData?.statusCheckSupported
    fun getZeroAmountAllowed(): Boolean? = entryPointConfigurationData?.zeroAmountAllowed
    fun getZeroAmountAllowedForOfflineAllowed(): Boolean? =
        entryPointConfigurationData?.zeroAmountAllowedForOfflineAllowed

    fun getReaderContactlessTransactionLimit(): AmountSet? =
        entryPointConfigurationData?.readerContactlessTransactionLimit

    fun getReaderContactlessFloorLimit(): AmountSet? =
        entryPointConfigurationData?.readerContactlessFloorLimit

    fun getReaderCvmRequiredLimit(): AmountSet? = entryPointConfigurationData?.readerCvmRequiredLimit
    fun getTerminalFloorLimit(): AmountSet? = entryPointConfigurationData?.terminalFloorLimit
    fun getTerminalTransactionQualifiers(): TerminalTransactionQualifiers? =
        entryPointConfigurationData?.terminalTransactionQualifiers

    fun getExtendedSelectionSupportFlag(): Boolean? = entryPointConfigurationData?.extendedSelectionSupportFlag

    override fun toString(): String {
        return JsonUtil.toJson(this)
    }
}
