/*
 * Ends the CCV chain. When a CCV is pending, no CVM is required and the PIN has not been verified,
 * it reports a confirmation-code verification and completes. Otherwise it sets a
 * verification-results flag and fails the terminal. Unlike the earlier CCV steps, it never
 * proceeds.
 */
package com.s.az;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.s.bf.CcvState;
import com.s.ea.Step;
import com.s.ea.TerminalState;
import com.s.ea.Terminal;
import com.s.ea.AccountRules;

import org.jetbrains.annotations.NotNull;

public final class CcvCompletionStep implements Step {
    @Override
    public final void handle(com.app.chain.Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        CcvState state = (CcvState) terminal.inputData();

        // All three conditions must hold; for example, a pending CCV with pinVerified true still
        // takes the failure path.
        if (state.ccvPending && state.noCvmRequired && !state.pinVerified) {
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
            // The EIGHTH flag is set before fail is called, so the verification results already
            // carry it by the time fail runs.
            terminal.processingData().verificationResults().flags.set(
                com.s.dp.ByteInfo.ByteInfoType.EIGHTH,
                true
            );
            AccountRules.DefaultImpls.fail(
                terminal,
                TerminalState.DEFAULT_STATE,
                null,
                false,
                6
            );
        }
    }
}
