/*
 * Declines when any one of three flags is set: service not allowed, card on the exception file, or
 * ICC data missing. Otherwise it proceeds, so each run makes exactly one outcome call.
 */
package com.lorlatec.actionsteps;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class DeclineConditionRouter implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        TerminalActionFlags flags = (TerminalActionFlags) terminal.resolvedData();
        if (!flags.serviceNotAllowed && !flags.exceptionFileCard && !flags.iccDataMissing) {
            terminal.proceed();
            return;
        }

        terminal.decline();
    }
}
