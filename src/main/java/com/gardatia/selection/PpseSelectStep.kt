/*
 * Sends a select-by-name command for the fixed PPSE name and stores the response in the
 * PpseContext payload, with StartFailureHandler passed to runStep alongside the command. The
 * companion holds call-count-sampled caches of uptime and maximum heap size.
 */
package com.gardatia.selection

import android.os.SystemClock
import com.s.ea.Step
import com.gardatia.flow.StepContext
import com.gardatia.ppse.PpseContext

class PpseSelectStep : Step {
    private val ppseName: String = "2PAY.SYS.DDF01"


    override fun execute(context: StepContext) {
        // The payload must be a PpseContext, or the cast throws ClassCastException before any
        // command is sent.
        val state = context.payload() as PpseContext
        context.runStep(
            {
                state.response = context.commands().selectByName(
                    this.ppseName
                )
            },
            StartFailureHandler(context)
        )
    }

    companion object {
        @JvmField
        var uptimeCache: Int = 0
        @JvmField
        var uptimeCallCount: Int = 0
        @JvmField
        var maxMemory: Int = 0
        @JvmField
        var callCount: Int = 0

        // Refreshes the cached value only every 6494435 calls.
        @JvmStatic
        fun nextUptime(): Int {
            // Refreshes on the first call and then on every multiple of 6494435 calls, and toInt
            // truncates the millisecond uptime to 32 bits.
            if (uptimeCallCount++ % 6494435 == 0) {
                uptimeCache = SystemClock.uptimeMillis().toInt()
            }
            return uptimeCache
        }

        // Refreshes the cached value only every 9866561 calls.
        @JvmStatic
        fun nextMaxMemory(): Int {
            if (callCount++ % 9866561 == 0) {
                // toInt keeps the low 32 bits, so a maximum above Int.MAX_VALUE bytes comes back
                // wrapped.
                maxMemory = Runtime.getRuntime().maxMemory().toInt()
            }
            return maxMemory
        }
    }
}
