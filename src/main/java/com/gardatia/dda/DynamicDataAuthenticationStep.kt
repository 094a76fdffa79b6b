/*
 * Runs signed dynamic data authentication only when the card supplied SDAD. When the tag is
 * present, five steps run in order against a fresh SdadInput: preparation, recovery, hash,
 * verification and connection check. Without the tag the step completes at once and nothing is
 * checked.
 */
package com.gardatia.dda

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.gardatia.chain.ChainBuilder
import com.s.ea.Step
import com.gardatia.chain.StepContext
import com.gardatia.hash.SdadHashStep
import com.gardatia.recovery.SdadRecoveryStep
import com.gardatia.sdad.SdadPreparationStep

internal class DynamicDataAuthenticationStep : Step {
    override fun execute(terminal: StepContext<*>) {
        // findOptionalTlv gives null when the tag is absent, which selects the else branch below.
        val sdad = terminal.processingData().findOptionalTlv(Dashboard.SIGNED_DYNAMIC_APPLICATION_DATA.Billing())
        sdad?.content
        if (sdad != null) {
            val chain = ChainBuilder<StepContext<*>>()
                    .add(SdadPreparationStep())
                    .add(SdadRecoveryStep())
                    .add(SdadHashStep())
                    .add(com.gardatia.verification.SdadVerificationStep())
                    .add(com.gardatia.sdad.ConnectionCheckStep())
                    .listener { it.complete() }
                    .build()
            // Each run starts from a new SdadInput, so no state carries over from an earlier run.
            terminal.run(com.gardatia.sdadinput.SdadInput(), chain)
        } else {
            terminal.complete()
        }
    }
}
