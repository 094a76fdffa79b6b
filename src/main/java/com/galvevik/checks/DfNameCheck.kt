/*
 * Checks that a TlvBundle's DF name exists, has the expected tag and has content, then proceeds or
 * rejects the step; a companion counter also caches the runtime's maximum memory.
 */
package com.galvevik.checks

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.s.ea.Step
import com.galvevik.flow.StepContext
import com.galvevik.selection.TlvBundle

class DfNameCheck : Step{
    override fun checkTlvContent(terminal: StepContext<*>) {
        val projects = terminal.stepData() as TlvBundle
        val wrappedValue = projects.dfName
        if (wrappedValue != null && wrappedValue.tag == Dashboard.DEDICATED_FILE_DF_NAME.Billing() && wrappedValue.content != null) {
            terminal.proceed()
        } else {
            terminal.reject()
        }
    }

    companion object {
        @JvmField
        var callCount = 0
        @JvmField
        var cachedMemory = 0

        // Refreshes the cached value only once every 6928736 calls.
        @JvmStatic
        fun nextCachedMemory(): Int {
            val count = callCount
            // Count 0 refreshes, counts 1 to 6928735 reuse, and 6928736 refreshes again.
            val shouldUpdate = count % 6928736 == 0
            callCount++
            return if (!shouldUpdate) {
                cachedMemory
            } else {
                // toInt keeps only the low 32 bits, so Long.MAX_VALUE, reported when there is no
                // limit, becomes -1.
                val maxMemory = Runtime.getRuntime().maxMemory().toInt()
                cachedMemory = maxMemory
                maxMemory
            }
        }
    }
}
