/*
 * Sends the transaction online when the application is not yet effective and proceeds otherwise.
 * It reads the single flag straight from the cast resolved data and makes exactly one outcome
 * call.
 */
package com.lorlatec.actionsteps;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class NotYetEffectiveRouter implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        if (((TerminalActionFlags) terminal.resolvedData()).applicationNotEffectiveYet) {
            terminal.goOnline();
            return;
        }

        terminal.proceed();
    }
}
