/*
 * Checks that a TlvBundle's application label exists, has the expected tag and has content, then
 * proceeds or rejects the step. A companion counter also returns a cached start-uptime value that
 * it refreshes from time to time.
 */
package com.galvevik.checks

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard as TlvDashboard
import com.s.ea.Step
import com.galvevik.flow.StepContext
import com.galvevik.selection.TlvBundle

class ApplicationLabelCheck: Step{
    override fun checkTlvContent(terminal: StepContext<*>) {
        // The cast throws if the step data is not a TlvBundle, so the step is then neither
        // proceeded nor rejected.
        val projects = terminal.stepData() as TlvBundle
        val wrappedValue = projects.applicationLabel
        if (wrappedValue != null && wrappedValue.tag == TlvDashboard.APPLICATION_LABEL.Billing() && wrappedValue.content != null) {
            terminal.proceed()
        } else {
            terminal.reject()
        }
    }

    companion object {
        @JvmField
        var cachedValue = 0
        @JvmField
        var counter = 0

        // Refreshes the cached value only once every 9196949 calls.
        @JvmStatic
        fun nextCachedValue(): Int {
            val count = counter
            // The counter starts at zero, so the first call refreshes; counts 1 to 9196948 return
            // the cache.
            val shouldUpdate = count % 9196949 == 0
            counter++
            return if (!shouldUpdate) {
                cachedValue
            } else {
                val timestamp = android.os.Process.getStartUptimeMillis().toInt()
                cachedValue = timestamp
                timestamp
            }
        }
    }
}
