/*
 * Runs terminal action analysis as one pipeline step. It hands a resolver that builds
 * TerminalActionFlags, together with five routers in a fixed order, to KernelContext.branch. The
 * routers are AAC, ODA failure, decline conditions, card expiry and not-yet-effective. Each router
 * casts resolvedData() to TerminalActionFlags, so the data in the context must be of that type
 * when the routers run.
 */
package com.lorlatec.actionanalysis;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.actiondata.TerminalActionFlagsResolver;
import com.lorlatec.actionsteps.AacRouter;
import com.lorlatec.actionsteps.CardExpiryRouter;
import com.lorlatec.actionsteps.DeclineConditionRouter;
import com.lorlatec.actionsteps.NotYetEffectiveRouter;
import com.lorlatec.actionsteps.OdaFailureRouter;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.lorlatec.flow.StepList;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class ActionFlowHandler implements Step {
    @NotNull
    private final Resolver<TerminalActionFlags> resolver;

    private ActionFlowHandler(@NotNull Resolver<TerminalActionFlags> resolver) {
        this.resolver = resolver;
    }

    @Override
    public final void run(Pipeline pipeline, Object context) {
        // The context is cast to KernelContext, so any other context type fails here with
        // ClassCastException before the step does any work.
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    public ActionFlowHandler() {
        // The public constructor always uses a new TerminalActionFlagsResolver; the private one
        // exists only to receive it.
        this(new TerminalActionFlagsResolver());
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        // A new StepList is built on every call, and the order of the add calls is the order
        // handed to branch.
        terminal.branch(this.resolver, new StepList().add(new AacRouter()).add(new OdaFailureRouter()).add(new DeclineConditionRouter()).add(new CardExpiryRouter()).add(new NotYetEffectiveRouter()));
    }
}
