/*
 * Routes on the AAC decision. An AAC normally declines, but it goes to PID-limit handling when the
 * limit is reached and offline authentication was performed without a CDA failure. Every path
 * makes exactly one outcome call on the context.
 */
package com.lorlatec.actionsteps;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class AacRouter implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        TerminalActionFlags flags = (TerminalActionFlags) terminal.resolvedData();
        if (flags.isAac) {
            // All three conditions must hold. For example, an AAC with the PID limit reached but
            // cdaFailed true falls through to decline.
            if (flags.pidLimitReached && !flags.offlineDataAuthenticationWasNotPerformed && !flags.cdaFailed) {
                terminal.handlePidLimit();
                return;
            }

            terminal.decline();
            return;
        }

        // Non-AAC decisions are left for later routers.
        terminal.proceed();
    }
}
