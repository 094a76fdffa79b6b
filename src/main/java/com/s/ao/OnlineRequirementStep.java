/*
 * Applies the online and CVM requirements gathered by earlier steps to each pair's qualifiers,
 * which are held by its As. When Stripe(), As() or Connect() is true, an offline-only reader gets
 * Billing(true); otherwise an online cryptogram is required. A global SDKs() flag additionally
 * forces CVM for every pair. The step then advances the terminal.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class OnlineRequirementStep implements Step {


        @Override
        public void handle(Chain chain, Object input) {
            Step.DefaultImpls.handle(this, chain, (Terminal) input);
        }

        @Override
        public void execute(@NotNull Terminal terminal) {
        Connect  state  = (Connect) terminal.getState();
        Iterable<Pair<CombinationConfiguration, As>> pairs = state.Billing;
            for (Pair<CombinationConfiguration, As> pair : pairs) {
                TerminalTransactionQualifiers qualifiers = pair.getSecond().Dashboard();
                // Pairs without qualifiers are skipped entirely, including the SDKs() CVM check
                // below.
                if (qualifiers == null) {
                    continue;
                }

                As aidConfiguration = pair.getSecond();
                // This block and the Connect() block below apply the same outcome. A pair matching
                // both gets the same setting twice, with no further effect.
                if (aidConfiguration.Stripe() || aidConfiguration.As()) {
                    if (qualifiers.isReaderOfflineOnly()) {
                        aidConfiguration.Billing(true);
                    } else {
                        qualifiers.setOnlineCryptogramRequired(true);
                    }
                }
                if (aidConfiguration.Connect()) {
                    if (qualifiers.isReaderOfflineOnly()) {
                        aidConfiguration.Billing(true);
                    } else {
                        qualifiers.setOnlineCryptogramRequired(true);
                    }
                }
                // SDKs() does not depend on the pair, so when it is true every pair with
                // qualifiers gets CVM required.
                if (com.s.candidate.SDKs()) {
                    qualifiers.setCvmRequired(true);
                }
            }
            terminal.getState();
            terminal.next();
        }

}
