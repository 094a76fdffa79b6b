/*
 * Checks CvmConditions for an approval that needs a signature. When approvalRequired and
 * ccvApproved are both true, it sets a signature outcome with an approved-please-sign UI request
 * and completes; otherwise it proceeds. The outcome matches the one in SignatureAllowedStep, which
 * differs only in testing signatureAllowed instead of approvalRequired. A static helper, which
 * execute does not use, caches the process start uptime behind a call counter.
 */
package com.s.bc;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.app.chain.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class ApprovalRequiredStep implements Step {

    public static int counter = 0;
    public static int startUptime = 0;

    @Override
    public final void handle(Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        com.s.be.CvmConditions conditions = (com.s.be.CvmConditions) terminal.inputData();
        // Example: approvalRequired true with ccvApproved false proceeds without setting any
        // outcome.
        if (conditions.approvalRequired && conditions.ccvApproved) {
            // Unlike the CCV-chain outcomes, this one carries a UiRequest and passes 4083 rather
            // than 4091 as the thirteenth argument.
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

    // Reads the process start uptime only once every 9053594 calls.
    public static int uptimeMillis() {
        int counter = ApprovalRequiredStep.counter;
        ApprovalRequiredStep.counter = counter + 1;
        // Call 0 reads the value, and the following 9053593 calls return the cached one.
        if (counter % 9053594 != 0) return ApprovalRequiredStep.startUptime;
        int uptime = (int) android.os.Process.getStartUptimeMillis();
        ApprovalRequiredStep.startUptime = uptime;
        return uptime;
    }
}
