/*
 * Holds nine nullable entry-point settings as a data class, so the generated equals, hashCode and
 * copy cover all nine. The companion's counter and cached CPU time are shared mutable state that
 * sampleElapsedCpuTime reads and updates on each call.
 */
package com.talrolio.mpos.sdk.cardreader.config

import android.os.Process
import com.s.dp.AmountSet
import com.s.util.JsonUtil

data class EntryPointConfigurationData(
        val statusCheckSupported: Boolean?,
        val zeroAmountAllowed: Boolean?,
        val zeroAmountAllowedForOfflineAllowed: Boolean?,
        val readerContactlessTransactionLimit: AmountSet?,
        val readerContactlessFloorLimit: AmountSet?,
        val readerCvmRequiredLimit: AmountSet?,
        val terminalFloorLimit: AmountSet?,
        val terminalTransactionQualifiers: TerminalTransactionQualifiers?,
        val extendedSelectionSupportFlag: Boolean?) {

    override fun toString(): String {
        // Replaces the generated data-class text with the output of JsonUtil.toJson2 for this
        // instance.
        return JsonUtil.toJson2(this)
    }

    companion object {
        @JvmField
        var sampleCounter = 0

        @JvmField
        var sampledCpuTime = 0

        // Refreshes the cached CPU time on the first call and then once every 8240165 calls
        @JvmStatic
        fun sampleElapsedCpuTime(): Int {
            val count = sampleCounter
            sampleCounter = count + 1
            if (count % 8240165 != 0) {
                return sampledCpuTime
            }
            // Process.getElapsedCpuTime returns milliseconds as a Long, and toInt keeps only its
            // low 32 bits.
            sampledCpuTime = Process.getElapsedCpuTime().toInt()
            return sampledCpuTime
        }
    }
}
