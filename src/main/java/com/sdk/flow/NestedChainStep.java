/*
 * Hands the step context to a nested chain made of an OpeningStage followed by a ClosingStage,
 * using the SourceData resolver it holds. This step calls neither proceed() nor halt();
 * continuation is left to runNested.
 */
package com.sdk.flow;

import com.sdk.execution.Executor;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.sdk.pipeline.StepChain;
import com.sdk.pipeline.StepContext;
import com.sdk.sources.SourceData;
import com.sdk.sources.SourceResolver;
import com.sdk.stages.ClosingStage;
import com.sdk.stages.OpeningStage;

import org.jetbrains.annotations.NotNull;

public final class NestedChainStep implements Step {
    /**
     * Supplies the SourceData for the nested run; the public constructor fills it with a new
     * SourceResolver.
     */
    private final Resolver<SourceData> source;

    private NestedChainStep(@NotNull final Resolver<SourceData> source) {
        this.source = source;
    }

    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    public NestedChainStep() {
        this(new SourceResolver());
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        // A new StepChain is built on every call, so no chain state is carried from one run to the
        // next.
        context.runNested(this.source, new StepChain().add(new OpeningStage()).add(new ClosingStage()));
    }
}
