/*
 * First step of the CCV chain. When a CCV was performed and did not fail, it records a
 * confirmation-code-verified outcome and completes; otherwise it proceeds so that SignatureStep
 * can check the state.
 */
package com.s.az;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.s.bf.CcvState;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class CcvPerformedStep implements Step {
    @Override
    public final void handle(com.app.chain.Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        CcvState state = (CcvState) terminal.inputData();

        // A CCV that was performed but also failed does not match, so ccvPerformed true with
        // ccvPerformedAndFailed true takes the proceed branch.
        if (state.ccvPerformed && !state.ccvPerformedAndFailed) {
            terminal.processingData().outcomeParameters = new OutcomeParameters(
                null,
                null,
                CardholderVerificationMethod.CONFIRMATION_CODE_VERIFIED,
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
            // Proceeding rather than failing leaves the decision to the later steps in the chain.
            terminal.proceed();
        }
    }
}
