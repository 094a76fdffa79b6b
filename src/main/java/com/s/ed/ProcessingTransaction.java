/*
 * Joins the SDK Transaction with ReaderSession and adds access to callbacks, processing data,
 * connection and accessories, flow execution, cancellation and completion state, and timer
 * control. KernelTransaction implements it.
 */
package com.s.ed;

import com.talrolio.mpos.sdk.transaction.Transaction;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import org.jetbrains.annotations.NotNull;

public interface ProcessingTransaction extends Transaction, com.lorlatec.reader.ReaderSession {
    @NotNull
    TransactionCallbacks getCallbacks();

    @NotNull
    ProcessingData getProcessingData();

    @NotNull
    com.lorlatec.connection.Connection getConnection();

    /**
     * Runs the flow with the given callbacks; in KernelTransaction the one-argument form uses
     * getCallbacks instead.
     */
    void execute(@NotNull com.s.ea.FlowBuilder<ProcessingTransaction> rule, @NotNull TransactionCallbacks build);

    void stopCommands();

    void execute(@NotNull com.s.ea.FlowBuilder<ProcessingTransaction> rule);

    @NotNull
    com.lorlatec.accessory.AccessoryHolder getAccessoryHolder();

    @NotNull
    com.lorlatec.reader.ReaderSession getReaderSession();

    boolean isCancelled();

    boolean isComplete();

    void clearReaderSession();

    void startTimer();

    void stopTimer();

    void markCheckpoint();
}
