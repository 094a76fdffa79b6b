/*
 * Resets both buffers held in the step's OptionalCheckData, then hands control to the next step.
 */
package com.sdk.checks2;

import com.sdk.chain.StepChain;
import com.s.ea.Step;
import com.sdk.flow.StepContext;
import com.sdk.optional.OptionalCheckData;

import org.jetbrains.annotations.NotNull;

public final class ResetStep implements Step {

    @Override
    public final void execute(@NotNull StepContext context) {
        // The step data must be an OptionalCheckData; any other type makes this cast throw before
        // either buffer is reset.
        OptionalCheckData checkData = (OptionalCheckData) context.stepData();
        checkData.firstBuffer.reset();
        checkData.secondBuffer.reset();
        context.next();
    }
    
    @Override
    public final void handle(StepChain chain, Object o) { Step.DefaultImpls.handle(this, chain, (StepContext) o);}
}
