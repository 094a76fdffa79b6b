/*
 * Completes with a signature outcome and an approved-please-sign UI request when a signature is
 * allowed and the CCV was approved; otherwise it proceeds to the next step.
 */
package com.s.bc;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.app.chain.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class SignatureAllowedStep implements Step {
    @Override
    public final void handle(Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        com.s.be.CvmConditions conditions = (com.s.be.CvmConditions) terminal.inputData();
        // Both flags must be true, so ccvApproved alone is not enough; neither branch writes to
        // the conditions object.
        if (conditions.signatureAllowed && conditions.ccvApproved) {
            // This outcome is built the same way as in ApprovalRequiredStep, so changing one
            // without the other would make the two paths report different signature outcomes.
            terminal.processingData().outcomeParameters = new OutcomeParameters(
                null,
                null,
                CardholderVerificationMethod.SIGNATURE,
                new UiRequest(
                    UiRequest.MessageIdentifier.APPROVED_PLEASE_SIGN,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    126,
                    null),
                null,
                null,
                null,
                null,
                null,
                null,
                0L,
                null,
                4083,
                null
            );
            terminal.complete();
        } else {
            terminal.proceed();
        }
    }
}
