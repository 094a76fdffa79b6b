/*
 * Handles offline data authentication failure, but only for a TC decision. When ODA was not
 * performed or CDA failed, it switches interface if that option is set, otherwise goes online if
 * processOnlineIfCdaFailed is set, otherwise proceeds. All other cases proceed.
 */
package com.lorlatec.actionsteps;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class OdaFailureRouter implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        TerminalActionFlags flags = (TerminalActionFlags) terminal.resolvedData();
        if (flags.isTc) {
            // Either condition qualifies, so processOnlineIfCdaFailed also sends a TC online when
            // ODA was simply not performed.
            if (flags.offlineDataAuthenticationWasNotPerformed || flags.cdaFailed) {
                // The interface switch takes priority: with both options set, switchInterface is
                // called and going online is never reached.
                if (flags.switchOtherInterfaceIfOdaFailed) {
                    terminal.switchInterface();
                    return;
                }

                if (flags.processOnlineIfCdaFailed) {
                    terminal.goOnline();
                    return;
                }

                terminal.proceed();
                return;
            }

            terminal.proceed();
            return;
        }

        terminal.proceed();
    }
}
