/*
 * Decides how the record phase ends. Unless the card was just clicked or arComplete is set, three
 * conditions each send the terminal into an OdaState chain of record checks that ends in
 * CompletionStep: missing online ODA support, an unset contact advice flag or an existing
 * cryptogram. Every other case goes to signed data processing, which needs certificate data and
 * otherwise reports an error. A static helper keeps a process id cached across calls.
 */
package com.lorlatec.odadecision;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.lorlatec.action.Action;
import com.lorlatec.completion.CompletionStep;
import com.lorlatec.flow.ErrorReporter;
import com.s.ea.Step;
import com.lorlatec.flow.StepChain;
import com.lorlatec.flow.StepState;
import com.s.ea.Terminal;
import com.lorlatec.odastate.OdaState;
import com.lorlatec.records.OfflineBalanceCheckStep;
import com.lorlatec.records.ParCheckStep;
import com.sdk.checks.SignedDataCheckStep;
import com.lorlatec.signeddata.SignedDataStep;
import com.lorlatec.tagcheck.TagLengthCheckStep;
import com.lorlatec.transaction.TransactionData;
import com.lorlatec.validation.ValidationStep;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class OdaDecisionStep implements Step {
    public static int callCounter;
    public static int cachedPid;

    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    /**
     * An IntRange from 8 to 8 holds only the value 8, and it is passed with the application
     * cryptogram tag to the length check.
     */
    private final IntRange lengthRange = new IntRange(8, 8);

    @Override
    public final void process(@NotNull Terminal terminal) {
        boolean isJustClickedCard = terminal.kernelData().status().justClickedCard;
        boolean isArComplete = ((TransactionData) terminal.result()).arComplete;

        if (!isJustClickedCard && !isArComplete) {
            boolean onlineOdaSupported = ((TransactionData) terminal.result()).cardCapabilities
                    .isOdaForOnlineAuthorisationSupported();
            boolean isContactAdviceSet = terminal.kernelData().status().contactAdviceSet;
            byte[] cryptogramBytes = terminal.kernelData().cryptogram();

            // For example, with online ODA supported, contact advice set and no cryptogram, this
            // test is false and control falls through to the certificate check below.
            if (!onlineOdaSupported || !isContactAdviceSet || cryptogramBytes != null) {
                Terminal nestedTerminal = terminal;
                nestedTerminal.enter(new OdaState(), new StepChain()
                    .then(new TagLengthCheckStep(EmvTag.APPLICATION_CRYPTOGRAM, lengthRange))
                    .then(new SignedDataCheckStep())
                    .then(new OfflineBalanceCheckStep())
                    .then(new ParCheckStep())
                    .then(new ValidationStep())
                    .then(new CompletionStep()));
                // Returning here keeps the certificate check below from also running once the ODA
                // chain has been entered.
                return;
            }
        }

        if (terminal.kernelData().certificateData == null) {
            ErrorReporter.DefaultReports.reportError(terminal, 0, null, false, 7);
        } else {
            terminal.enter(new StepState(terminal.kernelData()), new StepChain().then(new SignedDataStep()));
        }
    }

    // Refreshes the cached process id once every 7214492 calls.
    public static int nextCachedPid() {
        // On the first call count is 0, which gives remainder 0, so myPid() is fetched and stored.
        // Calls with count 1 through 7214491 return the stored value, and count 7214492 fetches it
        // again.
        int count = callCounter;
        int yielder = count % 7214492;

        callCounter = count + 1;

        return yielder != 0
                ? cachedPid
                : (cachedPid = android.os.Process.myPid());
    }
}
