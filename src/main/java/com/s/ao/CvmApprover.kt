/*
 * For each configuration/state pair in the payload's Billing, calls state.Build(true) and then
 * state.As() when the configuration supports status checks and amountAuthorized.Dashboard(1.0) is
 * true, then proceeds.
 */
package com.s.ao

import com.talrolio.mpos.sdk.transaction.processing.Connect
import com.s.ea.Step
import com.gardatia.flow.StepContext

class CvmApprover : Step {
    private val amountThreshold: Double = 1.0

    override fun execute(context: StepContext) {
        val connection = context.payload() as Connect

        connection.Billing.forEach { (config, state) ->
            val statusCheckSupported : Boolean = config.statusCheckSupported == true
            val isThresholdExceeded  : Boolean = connection.Dashboard.amountAuthorized.Dashboard(amountThreshold)

            if (statusCheckSupported && isThresholdExceeded) {
                state.Build(true)
                state.As()
            }
        }

        // Runs once after the loop, even when Billing is empty.
        context.proceed()
    }
}
