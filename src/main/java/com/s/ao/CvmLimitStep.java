/*
 * Walks the pairs in state.Billing and sets Dashboard(true) on each As whose combination has a
 * reader CVM required limit at or below the authorized amount in state.Dashboard. It then always
 * advances the terminal. The pairs must already exist in the Connect state.
 */
package com.s.ao;

import com.talrolio.mpos.sdk.cardreader.config.CombinationConfiguration;
import com.talrolio.mpos.sdk.transaction.processing.As;
import com.talrolio.mpos.sdk.transaction.processing.Connect;
import com.s.dp.AmountSet;
import com.zalratec.chain.Chain;
import com.s.ea.Step;
import com.s.ea.Terminal;

import java.util.Iterator;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public final class CvmLimitStep implements Step {


        @Override
        public void handle(Chain chain, Object input) {
            // The input must be a Terminal; any other type throws ClassCastException.
            Step.DefaultImpls.handle(this, chain, (Terminal) input);
        }

        @Override
        public void execute(@NotNull Terminal terminal) {
        Connect state  = (Connect) terminal.getState();

        terminal.getTransactionData();
            Iterable<Pair<CombinationConfiguration, As>> pairs = state.Billing;
            Iterator<Pair<CombinationConfiguration, As>>  iterator = pairs.iterator();
            while (iterator.hasNext()) {
                Pair<CombinationConfiguration, As> prioritizedCombination = iterator.next();
                As  configuration = prioritizedCombination.getSecond();
                CombinationConfiguration combination = prioritizedCombination.getFirst();
                AmountSet readerCvmRequiredLimit = combination.getReaderCvmRequiredLimit();
                // A combination without a CVM limit is skipped. The check is inclusive, so a limit
                // equal to the authorized amount also triggers.
                if (readerCvmRequiredLimit != null && readerCvmRequiredLimit.getValue().compareTo(state.Dashboard.getAmountAuthorized().getValue()) <= 0) {
                    // This step only ever sets the flag. An As already set earlier keeps its true
                    // value even if its limit is not reached here.
                    configuration.Dashboard(true);
                }
            }
        terminal.next();

}}
