/*
 * Hands the terminal a CcvState resolver and a three-step chain: CcvPerformedStep, then
 * SignatureStep, then CcvCompletionStep. Each of the first two completes the terminal on a match
 * and otherwise calls proceed.
 */
package com.s.ay;

import com.s.bf.CcvState;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.app.chain.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class CcvStep implements Step {
    private final com.s.ea.Resolver<CcvState> resolver;

    @Override
    public final void handle(Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    /**
     * The public constructor always uses a new CcvStateResolver, while the private one accepts any
     * resolver.
     */
    public CcvStep() {
        this(new com.s.bf.CcvStateResolver());
    }

    private CcvStep(@NotNull Resolver<CcvState> resolver) {
        this.resolver = resolver;
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        terminal.configure(resolver, new com.s.ea.StepChain<CcvState>().add(
            new com.s.az.CcvPerformedStep()).add(
            new com.s.az.SignatureStep()).add(
            new com.s.az.CcvCompletionStep()
        ));
    }

}
