/*
 * Marks the outcome as needing an online cryptogram when the current TlvBundle result is flagged,
 * then continues the pipeline.
 */
package com.sdk.steps;

import com.galvevik.selection.TlvBundle;
import com.sdk.callback.Callback;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class OnlineCryptogramStep implements Step {

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        // The cast assumes the resolver produced a TlvBundle; any other result type throws
        // ClassCastException.
        if (((TlvBundle) terminal.getResult()).flagged) {
            terminal.getProcessingData().getOutcome().setOnlineCryptogramRequired(true);
            terminal.getProcessingData().getOutcome();
        }
        // Runs whether or not the flag was set.
        terminal.proceed();
    }
}
