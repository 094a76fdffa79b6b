/*
 * Asks the kernel data to prepare itself and then calls proceed, so preparation has returned
 * before control moves to the next step.
 */
package com.lorlatec.prepare;

import com.lorlatec.action.Action;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PrepareStep implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        terminal.kernelData().prepare();
        terminal.proceed();
    }
}
