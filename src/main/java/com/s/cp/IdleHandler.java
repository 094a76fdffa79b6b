/*
 * Acts as a guard: the chain continues when the options allow at least one of the connected, even
 * or development flags, and halts otherwise.
 */
package com.s.cp;

import com.sdk.config.FlagOptions;
import com.sdk.execution.Executor;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import org.jetbrains.annotations.NotNull;

public final class IdleHandler implements Step {
    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        final FlagOptions options = (FlagOptions) context.input();
        // For example, all three flags false gives halt, while any single true gives proceed; the
        // early return keeps halt() from also running.
        if (options.connectedAllowed || options.evenAllowed || options.developmentAllowed) {
            context.proceed();
            return;
        }
        context.halt();
    }
}
