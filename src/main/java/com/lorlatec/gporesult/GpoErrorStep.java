/*
 * Settles a GPO command that did not succeed. Command-not-allowed errors lead to a try-again
 * outcome, other GPO errors abort, and a missing error object is reported as an error.
 */
package com.lorlatec.gporesult;

import com.talrolio.mpos.sdk.card.apdu.error.GetProcessingOptionsError;
import com.talrolio.mpos.sdk.transaction.outcome.TryAgainOutcomeType;
import com.lorlatec.action.Action;
import com.lorlatec.command.CardCommand;
import com.lorlatec.flow.ErrorReporter;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class GpoErrorStep implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        GetProcessingOptionsError error = ((CardCommand) terminal.result()).gpoError;

        if (error != null) {
            // The display-present and display-not-present variants of command not allowed both
            // take the same try-again path with the CD_CVM outcome type.
            if (error.isErrorCommandNotAllowedDisplayNotPresent() || error.isErrorCommandNotAllowedDisplayPresent()) {
                error.getStatusWord();
                terminal.tryAgain(TryAgainOutcomeType.CD_CVM);
            } else {
                error.getStatusWord();
                terminal.abort();
            }
        } else {
            ErrorReporter.DefaultReports.reportError(terminal, 0, null, false, 7);
        }
    }
}
