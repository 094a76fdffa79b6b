/*
 * Queries accessory availability on the processing data, then continues to the next step without
 * branching on the answer.
 */
package com.sdk.checks2;

import com.sdk.chain.StepChain;
import com.s.ea.Step;
import com.sdk.flow.StepContext;

import org.jetbrains.annotations.NotNull;

public final class AvailabilityCheckStep implements Step {

    @Override
    public final void execute(@NotNull StepContext context) {
        context.processingData().accessories.isAvailable();
        context.next();
    }

    @Override
    public final void handle(StepChain chain, Object o) { Step.DefaultImpls.handle(this, chain, (StepContext) o);}
}
