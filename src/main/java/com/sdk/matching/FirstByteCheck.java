/*
 * Completes the context's Terminal outcome with whether the relevant pair of first-byte control
 * bits in the ConnectState are both clear. A matched rule tests cvmFlag and byte1Bit4, and an
 * unmatched one tests byte1Bit5 and byte1Bit3. The step ends by completing the outcome instead of
 * calling proceed().
 */
package com.sdk.matching;

import com.sdk.execution.Executor;
import com.sdk.outcome.Outcome;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import org.jetbrains.annotations.NotNull;

public final class FirstByteCheck implements Step {
    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        final ConnectState state = (ConnectState) context.input();
        final Outcome outcome = context.data().Terminal();
        // A matched rule checks a different pair of first-byte bits than an unmatched one
        boolean allClear;
        if (state.matched) {
            // For example, a matched rule with cvmFlag set gives false, and a matched rule with
            // both bits clear gives true whatever bits 5 and 3 hold.
            if (!state.controls.cvmFlag && !state.controls.byte1Bit4) {
                allClear = true;
            } else {
                allClear = false;
            }
        } else {
            if (!state.controls.byte1Bit5 && !state.controls.byte1Bit3) {
                allClear = true;
            } else {
                allClear = false;
            }
        }
        outcome.complete(allClear);
    }
}
