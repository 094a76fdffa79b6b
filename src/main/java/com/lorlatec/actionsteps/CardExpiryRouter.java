/*
 * Routes on card expiry. An expired application declines if declineIfExpired is set, otherwise
 * goes online if processOnlineIfCardExpired is set, otherwise proceeds. Every path makes exactly
 * one outcome call.
 */
package com.lorlatec.actionsteps;

import com.lorlatec.actiondata.TerminalActionFlags;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class CardExpiryRouter implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        TerminalActionFlags flags = (TerminalActionFlags) terminal.resolvedData();
        if (flags.applicationExpired) {
            // Decline is checked first, so with both expiry options set the result is decline, not
            // online.
            if (flags.declineIfExpired) {
                terminal.decline();
                return;
            }

            if (flags.processOnlineIfCardExpired) {
                terminal.goOnline();
                return;
            }

            // Expired with neither option set proceeds, which is the same outcome as a card that
            // has not expired.
            terminal.proceed();
            return;
        }

        terminal.proceed();
    }
}
