/*
 * Reports a no-CVM outcome and completes the terminal when the conditions allow both the fallback
 * to no CVM and no CVM itself; otherwise it exits the flow.
 */
package com.s.bb;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.app.chain.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class NoCvmStep implements Step {
    @Override
    public final void handle(Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        com.s.be.CvmConditions conditions = (com.s.be.CvmConditions) terminal.inputData();
        // Both flags must be true; if either one is false, no outcome is set.
        if (conditions.cvmFallbackToNoCvmAllowed && conditions.noCvmAllowed) {
            terminal.processingData().outcomeParameters = new OutcomeParameters(
                null,
                null,
                CardholderVerificationMethod.NO_CVM,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                0L,
                null,
                4091,
                null
            );
            terminal.complete();
        } else {
            // Among these steps, this is the only one that calls exitFlow when its condition is
            // false; the others proceed or fail.
            terminal.exitFlow();
        }
    }
}
