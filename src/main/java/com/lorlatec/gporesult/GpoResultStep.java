/*
 * Ends the flow when the GPO card command succeeded. Otherwise it proceeds to the next step in its
 * chain, which GpoStep sets up as GpoErrorStep.
 */
package com.lorlatec.gporesult;

import com.lorlatec.action.Action;
import com.lorlatec.command.CardCommand;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class GpoResultStep implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        if (((CardCommand) terminal.result()).isSuccessful()) {
            terminal.finish();
        } else {
            terminal.proceed();
        }
    }
}
