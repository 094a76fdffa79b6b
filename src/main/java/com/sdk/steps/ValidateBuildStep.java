/*
 * Fails the terminal when the current TlvBundle result has no data and otherwise lets the pipeline
 * continue.
 */
package com.sdk.steps;

import com.galvevik.selection.TlvBundle;
import com.sdk.callback.Callback;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class ValidateBuildStep implements Step {

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        if (((TlvBundle) terminal.getResult()).data == null) {
            terminal.fail();
            // The return keeps proceed from also being called after fail.
            return;
        }
        terminal.proceed();
    }
}
