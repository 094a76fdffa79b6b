/*
 * Gives each pair's As its own qualifiers, taken from the combination's terminal transaction
 * qualifiers. The copy has its CVM required and online cryptogram required flags cleared before it
 * is stored with Build(...). Later steps set these flags per pair, starting from false. The step
 * then advances the terminal.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.cardreader.config.TerminalTransactionQualifiers;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Iterator;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class QualifierResetStep implements Step {


        @Override
        public void handle(Chain chain, Object input) {
            Step.DefaultImpls.handle(this, chain, (Terminal) input);
        }

        @Override
        public void execute(@NotNull Terminal terminal) {
        Connect state  = (Connect) terminal.getState();

            Iterable<Pair<CombinationConfiguration, As>> pairs = state.Billing;
            Iterator<Pair<CombinationConfiguration, As>>  iterator = pairs.iterator();
            while (iterator.hasNext()) {
                Pair<CombinationConfiguration, As> pair = iterator.next();
                CombinationConfiguration prioritizedCombination = pair.getFirst();
                As  aidConfiguration = pair.getSecond();
                TerminalTransactionQualifiers transactionQualifiers =
                        prioritizedCombination.getTerminalTransactionQualifiers();
                // A combination without qualifiers leaves its As unchanged.
                if (transactionQualifiers != null) {
                  // The flags are cleared on the result of copy(), not on the combination's own
                  // object, and that result is what the As receives.
                  TerminalTransactionQualifiers  clonedQualifiers = transactionQualifiers.copy();
                    clonedQualifiers.setCvmRequired(false);
                    clonedQualifiers.setOnlineCryptogramRequired(false);
                    aidConfiguration.Build(clonedQualifiers);
                }
            }

            terminal.getState();
            terminal.next();

}}
