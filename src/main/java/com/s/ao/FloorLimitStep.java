/*
 * For every pair in the Connect state, picks one floor limit per combination and checks it against
 * the authorized amount. The reader contactless floor limit is used when present; otherwise the
 * terminal floor limit is used. A pair whose chosen limit is strictly below the amount goes
 * through applyFloorLimit, which either marks the As offline-only or requires an online
 * cryptogram. The step then advances the terminal.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.s.dp.AmountSet;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Iterator;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class FloorLimitStep implements Step {
    @Override
    public void handle(Chain chain, Object input) {
        Step.DefaultImpls.handle(this, chain, (Terminal) input);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        terminal.getTransactionData();
        Connect state  = (Connect) terminal.getState();
        Iterable<Pair<CombinationConfiguration, As>> pairs = state.Billing;
        Iterator<Pair<CombinationConfiguration, As>> iterator = pairs.iterator();
        // The outer loop body runs once: after the inner loop drains the iterator, the method
        // advances and returns.
        while (true) {
            while (iterator.hasNext()) {
                Pair<CombinationConfiguration, As> pair = iterator.next();
                CombinationConfiguration prioritizedCombination = pair.getFirst();
                As  aidConfiguration = pair.getSecond();

                AmountSet readerContactlessFloorLimit = prioritizedCombination.getReaderContactlessFloorLimit();
                AmountSet terminalFloorLimit = prioritizedCombination.getTerminalFloorLimit();
                // The reader limit takes precedence even when a terminal limit is also set.
                // Example: reader 100, terminal 20 and amount 50 gives no action, because 100 is
                // not below 50.
                if (readerContactlessFloorLimit == null) {
                    if (terminalFloorLimit == null) {
                        continue;
                    }
                    // The test is strict, unlike the contactless and CVM limit steps: an amount
                    // equal to the limit does not trigger.
                    if (terminalFloorLimit.getValue()
                            .compareTo(state.Dashboard
                                    .getAmountAuthorized().getValue()) < 0) {
                        applyFloorLimit(aidConfiguration);
                    }
                } else if (readerContactlessFloorLimit.getValue()
                        .compareTo(state.Dashboard.getAmountAuthorized().getValue()) < 0) {
                    applyFloorLimit(aidConfiguration);
                }
            }
            terminal.next();
            return;
        }
    }

    /**
     * If the As holds offline-only qualifiers, sets Billing(true) and stops there. Otherwise it
     * flags the online cryptogram on the qualifiers when they exist, and always sets
     * Connect(true), even when the qualifiers are null.
     */
    private static void applyFloorLimit(As aidConfiguration) {
        TerminalTransactionQualifiers terminalTransactionQualifiers = aidConfiguration.Dashboard();
        if (terminalTransactionQualifiers != null && terminalTransactionQualifiers.isReaderOfflineOnly()) {
            aidConfiguration.Billing(true);
            return;
        }
        // Dashboard() is read again here, so the null check is repeated before calling the setter.
        TerminalTransactionQualifiers terminalQualifiers = aidConfiguration.Dashboard();
        if (terminalQualifiers != null) {
            terminalQualifiers.setOnlineCryptogramRequired(true);
        }
        aidConfiguration.Connect(true);
    }
}
