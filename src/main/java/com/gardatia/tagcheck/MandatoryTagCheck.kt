/*
 * Runs a single mandatory-tag validation against the kernel data held in a ProcessingContext.
 * execute unwraps the kernel data, runs a one-step chain with MandatoryCheckTagValidationStep, and
 * completes this step from that chain's listener.
 */
package com.gardatia.tagcheck

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard
import com.gardatia.chain.ChainBuilder
import com.s.ea.Step
import com.gardatia.chain.StepContext
import com.gardatia.chain.StepData
import com.gardatia.context.ProcessingContext
import com.gardatia.validation.MandatoryCheckTagValidationStep
import kotlin.ranges.IntRange

class MandatoryTagCheck(private val tag: Dashboard, private val range: IntRange?) : Step {

    /**
     * Leaves the range null; it is passed on unchanged to the validation step.
     */
    constructor(tag: Dashboard) : this(tag, null)

    override fun execute(terminal: StepContext<*>) {
        // The cast expects the context to carry a ProcessingContext; any other data type throws
        // ClassCastException here.
        terminal.run(StepData((terminal.data() as ProcessingContext).kernelData),
                ChainBuilder<StepContext<*>>()
                        .add(MandatoryCheckTagValidationStep(tag, range))
                        .listener {
                            terminal.complete()
                        }
                        .build())
    }
}
