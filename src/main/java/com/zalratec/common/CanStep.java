/*
 * A step that does nothing but pass control to the next step.
 */
package com.zalratec.common;

import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class CanStep implements Step {
    @Override
    public final void handle(Chain chain, Object input) {
        // The input must be a Terminal; any other type throws ClassCastException.
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        terminal.next();
    }
}
