/*
 * Builds a fixed nine-step preprocessing chain over the Connect payload and runs it through the
 * resolver, with StarterCallback attached on completion. The public constructor supplies a
 * StartResolver, and the chain is rebuilt on every execute, so each run gets fresh step instances.
 */
package com.s.start

import com.talrolio.mpos.sdk.transaction.processing.Connect
import com.s.ea.Resolver
import com.s.ea.Step
import com.gardatia.flow.StepChainBuilder
import com.gardatia.flow.StepContext

class TransactionStarter private constructor(
    private val resolver: Resolver<Connect>
) : Step {

    constructor() : this(StartResolver())

    override fun execute(context: StepContext) {
        // Added in sequence: setup and qualifier reset first, then CvmApprover and ZeroAmountStep,
        // then the four limit steps, with PendingCheckStep last.
        val preprocess = StepChainBuilder<Connect>()
            .add(com.gardatia.preprocessing.IndicatorSetupStep())
            .add(com.s.ao.QualifierResetStep())
            .add(com.s.ao.CvmApprover())
            .add(com.s.ao.ZeroAmountStep())
            .add(com.gardatia.preprocessing.TransactionLimitStep())
            .add(com.gardatia.preprocessing.ContactlessFloorLimitStep())
            .add(com.gardatia.preprocessing.TerminalFloorLimitStep())
            .add(com.gardatia.preprocessing.CvmRequiredLimitStep())
            .add(com.s.ao.PendingCheckStep())
            .onComplete(StarterCallback(context))
            .build()
        context.runPipeline(resolver, preprocess)
    }
}
