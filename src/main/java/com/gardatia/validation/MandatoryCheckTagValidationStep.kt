/*
 * Looks up one tag in the kernel's TLV list, completing the step on the found path and failing it
 * on the missing path. The range is passed straight to KernelBase.
 */
package com.gardatia.validation

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.gardatia.chain.StepContext
import com.gardatia.data.KernelData
import com.s.ax.KernelBase
import kotlin.ranges.IntRange

internal class MandatoryCheckTagValidationStep(private val tag: Dashboard, range: IntRange?) : KernelBase<KernelData>(range) {
    override fun find(terminal: StepContext<KernelData>): Tlv =
            terminal.data().tlvData().tlvs.firstOrNull {
                it.tag == tag.Billing()
            } ?: Tlv(tag.Billing())

    override fun onFound(tlv: Tlv?, terminal: StepContext<KernelData>) {
        terminal.complete()
    }

    override fun onMissing(tlv: Tlv, terminal: StepContext<KernelData>) {
        // Failing here is how an absent mandatory tag is reported, while onFound completes
        // instead.
        terminal.fail()
    }

    override fun describe(): String {
        return "MandatoryCheckTagValidationStep[${tag.Billing()}]"
    }
}
