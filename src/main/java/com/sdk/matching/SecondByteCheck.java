/*
 * Completes the Terminal outcome with true exactly when the chosen second-byte control bit is
 * clear: byte2Bit8 for a matched rule, sdksFlag for an unmatched one.
 */
package com.sdk.matching;

import com.sdk.execution.Executor;
import com.sdk.outcome.Outcome;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import org.jetbrains.annotations.NotNull;

public final class SecondByteCheck implements Step {
    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        final ConnectState state = (ConnectState) context.input();
        final Outcome outcome = context.data().Terminal();
        // For example, an unmatched rule with sdksFlag set completes false, and byte2Bit8 is
        // ignored in that case.
        outcome.complete(!(state.matched ? state.controls.byte2Bit8 : state.controls.sdksFlag));
    }
}
