/*
 * Marks each pair prepared in the Connect state whose reader contactless transaction limit is at
 * or below the authorized amount, then hands control to the next step. It reads the pairs in
 * state.Billing and the amount in state.Dashboard, so the pairs must already be filled, as
 * PairInitStep does.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.s.dp.AmountSet;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class ContactlessLimitStep implements Step{
        @Override
        public void handle(Chain chain, Object input) {
            // The input must be a Terminal; any other type throws ClassCastException.
            Step.DefaultImpls.handle(this, chain, (Terminal) input);
        }

        @Override
        public void execute(@NotNull Terminal terminal) {

            terminal.getTransactionData();
            Connect state = (Connect) terminal.getState();
            Iterable<Pair<CombinationConfiguration, As>> pairs = state.Billing;
        for (Pair<CombinationConfiguration, As> pair : pairs) {
            CombinationConfiguration prioritizedCombination = pair.getFirst();
            As  aidConfiguration = pair.getSecond();
            AmountSet readerCtlssTransLimit =
                    prioritizedCombination.getReaderContactlessTransactionLimit();

            // A null limit leaves the As untouched. The test is inclusive: equal values compare to
            // 0, so a limit equal to the authorized amount still sets Billing(true).
            if (readerCtlssTransLimit != null &&
                    readerCtlssTransLimit.getValue()
                    .compareTo(state.Dashboard.
                            getAmountAuthorized().getValue()) <= 0) {
                aidConfiguration.Billing(true);
            }
        }

            // Runs whether or not any pair was flagged, including when the list is empty.
            terminal.next();
        }

}
