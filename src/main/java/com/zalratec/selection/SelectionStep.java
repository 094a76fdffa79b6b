/*
 * Runs a nested two-step sequence, PPSE select and then entry point model building, through the
 * terminal under a resolver for SelectionState. The public constructor supplies a
 * SelectionStateResolver. The class also has a static helper that counts calls and records the
 * current thread id.
 */
package com.zalratec.selection;

import com.zalratec.chain.Chain;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.zalratec.engine.StepSequence;
import com.s.ea.Terminal;
import com.zalratec.entrypoint.EntryPointModelStep;
import com.zalratec.ppse.PpseSelectStep;
import com.zalratec.state.SelectionState;

import org.jetbrains.annotations.NotNull;

public final class SelectionStep implements Step {

    /**
     * Set once at construction and passed to terminal.run for each execution.
     */
    private final Resolver<SelectionState> resolver;
    public static int callCount = 0;
    public static int cachedTid;

    @Override
    public void handle(Chain chain, Object input) {
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {

            // EntryPointModelStep reads the select response from the SelectionState, so it is
            // added after PpseSelectStep.
            StepSequence sequence = new StepSequence<>().add(new PpseSelectStep()).add(new EntryPointModelStep());
            terminal.run(resolver, sequence);
    }

    /**
     * Private, so outside code can only create this step with the default resolver.
     */
    private SelectionStep(@NotNull Resolver<SelectionState> resolver) {
        this.resolver = resolver;
    }

    public SelectionStep() { this(new SelectionStateResolver()); }

    // Reads the thread id on every call.
    public static synchronized int cacheTid() { callCount++; return cachedTid = android.os.Process.myTid(); }
}
