/*
 * Checks the length of the offline balance TLV from the terminal's record response, then either
 * reports invalid data or passes control on.
 */
package com.lorlatec.records;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.lorlatec.action.Action;
import com.lorlatec.flow.ErrorReporter;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.s.ea.TerminalState;
import com.lorlatec.record.RecordResponse;

import org.jetbrains.annotations.NotNull;

public final class OfflineBalanceCheckStep implements Step {
    /**
     * The length a present offline balance value must have; the constructor sets it to 6.
     */
    private final int expectedLength;

    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    public OfflineBalanceCheckStep() {
        this.expectedLength = 6;
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        // The lookup result is dereferenced without a null check, so findTlv must return a Tlv
        // object even for an absent tag. Absence is judged by its content being null.
        Tlv findTlv = ((RecordResponse) terminal.result()).findTlv(EmvTag.OFFLINE_BALANCE_FOR_D_PAS.getTag());
        boolean contentMissing = findTlv.getContent() == null;
        boolean lengthMismatch = findTlv.getLength() != this.expectedLength;
        EmvTag.OFFLINE_BALANCE_FOR_D_PAS.getTag();
        findTlv.getLength();

        // A present balance must have the expected length; an absent one is accepted.
        if (!contentMissing && lengthMismatch) {
            // Content present with length 5 reaches this report. Null content with any length, or
            // content with length 6, proceeds.
            ErrorReporter.DefaultReports.reportError(terminal, TerminalState.INVALID_DATA, null, false, 6);
        } else {
            terminal.proceed();
        }
    }
}
