/*
 * Runs the record processing phase by entering its TransactionState with a chain of PrepareStep,
 * DataStorageStep, FollowUpStep and OdaDecisionStep, in that order.
 */
package com.lorlatec.records;

import com.lorlatec.action.Action;
import com.lorlatec.datastorage.DataStorageStep;
import com.s.ea.Step;
import com.lorlatec.flow.StepChain;
import com.s.ea.Terminal;
import com.lorlatec.followup.FollowUpStep;
import com.lorlatec.odadecision.OdaDecisionStep;
import com.lorlatec.prepare.PrepareStep;
import com.lorlatec.transaction.TransactionState;

import org.jetbrains.annotations.NotNull;

public final class RecordProcessingStep implements Step {
    @NotNull
    private final TransactionState transactionState;

    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    private RecordProcessingStep(@NotNull TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        terminal.enter(this.transactionState,
                new StepChain().then(new PrepareStep()).then(new DataStorageStep())
                .then(new FollowUpStep()).then(new OdaDecisionStep()));
    }

    /**
     * The no-argument constructor is the only public way in, so each new step starts with a fresh
     * TransactionState.
     */
    public RecordProcessingStep() {
        this(new TransactionState());
    }
}
