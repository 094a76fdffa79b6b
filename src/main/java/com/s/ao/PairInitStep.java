/*
 * Builds the list in state.Billing by pairing each combination in state.Connect with a freshly
 * constructed As, then advances the terminal. Later steps in this package read and flag these
 * pairs.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import kotlin.TuplesKt;

import org.jetbrains.annotations.NotNull;

public final class PairInitStep implements Step {

    @Override
    public void handle(Chain chain, Object input) {
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {

        Connect state = (Connect) terminal.getState();

        state.Billing();
        // A new As is created for each combination, so flags later set on one pair's As do not
        // affect another. The pairs follow the order of state.Connect.
        for (CombinationConfiguration combination : state.Connect) {
            // 63 marks all six constructor arguments as defaulted
            state.Billing.add(TuplesKt.to(combination, new As( null, false, false, false, false, false, 63, null)));
        }
        terminal.next();

    }
}
