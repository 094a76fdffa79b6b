/*
 * Sets the development flag on the processing data only when the options allow it and a non-null
 * FlagSupport reports development supported. The chain continues in every case.
 */
package com.s.cp;

import com.sdk.config.FlagOptions;
import com.sdk.config.FlagSupport;
import com.sdk.execution.Executor;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import org.jetbrains.annotations.NotNull;

public final class DevelopmentFlagHandler implements Step {
    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        final FlagOptions options = (FlagOptions) context.input();
        if (options.developmentAllowed) {
            final FlagSupport support = context.data().built();
            if (support != null && support.developmentSupported) {
                // A null support or a false support flag leaves development as it was; it is never
                // forced to false here.
                context.data().development = true;
            }
        }
        context.proceed();
    }
}
