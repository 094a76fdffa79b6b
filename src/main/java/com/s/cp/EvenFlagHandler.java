/*
 * Applies the same gating as the other flag handlers to the even flag: the options must allow it
 * and a non-null FlagSupport must report it supported before even is set true. The chain always
 * proceeds.
 */
package com.s.cp;

import com.sdk.config.FlagOptions;
import com.sdk.config.FlagSupport;
import com.sdk.execution.Executor;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import org.jetbrains.annotations.NotNull;

public final class EvenFlagHandler implements Step {
    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        if (((FlagOptions) context.input()).evenAllowed) {
            final FlagSupport support = context.data().built();
            if (support != null && support.evenSupported) {
                context.data().even = true;
            }
        }
        context.proceed();
    }
}
