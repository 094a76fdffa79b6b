/*
 * Implements ProcessingTransaction by holding the configuration, transaction data, connection,
 * processing data, callbacks, accessory holder, reader session and command executor it is built
 * with, and by forwarding each ReaderSession method to that session. execute runs a FlowBuilder
 * through a new FlowRunner, handing it this object, the command executor and a
 * TransactionResponseHandler that reports to the chosen callbacks. cancel stops the executor,
 * clears processing data and reports an END_APPLICATION outcome once. The timing values are
 * derived from the connection's timings, minus the elapsed time of the two stopwatches held here.
 */
package com.s.ea;

import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.TransactionData;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeType;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KernelTransaction implements com.s.ed.ProcessingTransaction {
    @NotNull
    private final ProcessingData processingData;
    @NotNull
    private final com.lorlatec.connection.Connection connection;
    /**
     * Set by cancel and never reset, so any later cancel returns at once.
     */
    private boolean cancelled;
    @NotNull
    private final ReaderConfiguration extraTime;
    @NotNull
    private final TransactionData delegate;
    @NotNull
    private final com.s.ed.TransactionCallbacks cancelInterface;
    @NotNull
    private final com.lorlatec.accessory.AccessoryHolder accessoryHolder;
    @NotNull
    private final com.lorlatec.reader.ReaderSession readerSession;
    /**
     * Shared with every FlowRunner this object starts; both cancel and stopCommands stop it.
     */
    private final com.lorlatec.executor.CommandExecutor commandExecutor;
    /**
     * Handed to each TransactionResponseHandler built in execute, and its elapsed time is
     * subtracted in getExecutionTime.
     */
    private final com.lorlatec.timing.Stopwatch countingStub;
    /**
     * Always a new stopwatch for each transaction, driven only by startTimer, stopTimer and
     * markCheckpoint.
     */
    private final com.lorlatec.timing.PausableStopwatch timer;

    private KernelTransaction(
            @NotNull ReaderConfiguration configuration,
            @NotNull TransactionData transactionData,
            @NotNull com.lorlatec.connection.Connection connection,
            @NotNull ProcessingData processingData,
            @NotNull com.s.ed.TransactionCallbacks build,
            @NotNull com.lorlatec.accessory.AccessoryHolder accessoryHolder,
            @NotNull com.lorlatec.reader.ReaderSession readerSession,
            @NotNull com.lorlatec.executor.CommandExecutor commandExecutor,
            @NotNull com.lorlatec.timing.Stopwatch countingStub) {
        this.extraTime = configuration;
        this.delegate = transactionData;
        this.connection = connection;
        this.processingData = processingData;
        this.cancelInterface = build;
        this.cancelled = false;
        this.accessoryHolder = accessoryHolder;
        this.readerSession = readerSession;
        this.commandExecutor = commandExecutor;
        this.countingStub = countingStub;
        this.timer = new com.lorlatec.timing.PausableStopwatch();
    }

    @NotNull
    @Override
    public final ReaderConfiguration getConfig() {
        return this.extraTime;
    }

    @NotNull
    @Override
    public final TransactionData getTransactionData() {
        return this.delegate;
    }

    @NotNull
    @Override
    public final com.lorlatec.connection.Connection getConnection() {
        return this.connection;
    }

    @NotNull
    @Override
    public final ProcessingData getProcessingData() {
        return this.processingData;
    }

    @NotNull
    @Override
    public final com.s.ed.TransactionCallbacks getCallbacks() {
        return this.cancelInterface;
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled;
    }

    @NotNull
    @Override
    public final com.lorlatec.accessory.AccessoryHolder getAccessoryHolder() {
        return this.accessoryHolder;
    }

    @NotNull
    @Override
    public final com.lorlatec.reader.ReaderSession getReaderSession() {
        return this.readerSession;
    }

    /**
     * Supplies a fresh PausableStopwatch as countingStub, so countingStub and timer are always two
     * separate stopwatches.
     */
    public KernelTransaction(ReaderConfiguration extraTime, TransactionData delegate,
                             com.lorlatec.connection.Connection connection, ProcessingData processingData,
                             com.s.ed.TransactionCallbacks build,
                             com.lorlatec.accessory.AccessoryHolder accessoryHolder,
                             com.lorlatec.reader.ReaderSession readerSession,
                             com.lorlatec.executor.CommandExecutor commandExecutor) {
        this(extraTime, delegate, connection, processingData, build, accessoryHolder, readerSession, commandExecutor,
                new com.lorlatec.timing.PausableStopwatch());
    }


    @Override
    public final long getReaderTime() {
        // Takes the execution time below and removes the connection's own execution time; for
        // example 3500 - 2000 gives 1500.
        return this.getExecutionTime() - this.connection.getTimings().getExecutionTime();
    }

    @Override
    public final long getExecutionTime() {
        // Starts from the connection time and subtracts both stopwatches; for example 5000 - 1200
        // - 300 gives 3500. No floor is applied, so the result goes negative when the stopwatches
        // exceed the connection time.
        return this.connection.getTimings().getConnectionTime() - this.countingStub.getElapsed() - this.timer.getElapsed();
    }

    @Override
    public final void startTimer() {
        this.timer.start();
    }

    @Override
    public final void stopTimer() {
        this.timer.stop();
    }

    @Override
    public final void markCheckpoint() {
        this.timer.checkpoint();
    }

    @Override
    public final void clear() {
        this.processingData.clear();
    }

    @Override
    public final void cancel() {
        // This guard means the executor is stopped and the outcome reported by cancel at most once
        // per transaction.
        if (this.cancelled)
            return;
        this.cancelled = true;
        // The executor is stopped first and the processing data cleared second, and only then is
        // the outcome sent to the callbacks held by this transaction, not to any callbacks passed
        // to execute.
        this.commandExecutor.stop();
        this.clear();
        this.cancelInterface.onComplete(this, new TransactionOutcome(OutcomeType.END_APPLICATION, null, 2, null));
    }

    @Override
    public final void execute(@NotNull FlowBuilder<com.s.ed.ProcessingTransaction> builder,
                              @NotNull com.s.ed.TransactionCallbacks build) {
        // Each call gets a new FlowState, so runs never share flow state; the response handler
        // binds this transaction to the given callbacks and shares countingStub.
        new FlowRunner<>(new FlowState(), builder, this, commandExecutor,
                new com.s.ed.TransactionResponseHandler(this, build, this.countingStub)).run();
    }

    @Override
    public final void stopCommands() {
        this.commandExecutor.stop();
    }

    @Override
    public final void execute(@NotNull FlowBuilder<com.s.ed.ProcessingTransaction> builder) {
        // Falls back to the callbacks given at construction.
        this.execute(builder, this.getCallbacks());
    }


    @Override
    public final boolean isComplete() {
        // The transaction is complete only when the business check and the development flag of the
        // processing data are both true and the reader session is not busy.
        boolean businessReplied = this.getProcessingData().business();
        boolean coreReplied = this.getProcessingData().development;
        com.lorlatec.reader.ReaderSession listener = this.getReaderSession();
        return businessReplied && coreReplied && !listener.isBusy();
    }

    @Override
    public void clearReaderSession() {
        // The session is cleared only when the development flag is set; otherwise this call does
        // nothing.
        if (this.getProcessingData().development) this.getReaderSession().clear();
    }

    @Override
    public final void setCallback(@NotNull com.lorlatec.reader.SessionCallback dashboard) {
        // From here on, every ReaderSession method forwards unchanged to the held readerSession.
        this.readerSession.setCallback(dashboard);
    }

    @Override
    public final boolean addListener(@NotNull com.lorlatec.reader.ReaderListener build) {
        return this.readerSession.addListener(build);
    }

    @Override
    public final boolean isBusy() {
        return this.readerSession.isBusy();
    }

    @Override
    public final void setCommand(@NotNull com.lorlatec.command.ReaderCommand billing) {
        this.readerSession.setCommand(billing);
    }

    @NotNull
    @Override
    public final com.lorlatec.command.ReaderCommand getCommand() {
        return this.readerSession.getCommand();
    }

    @Override
    public final int getStatusCode() {
        return this.readerSession.getStatusCode();
    }

    @Nullable
    @Override
    public final Tlv readTlv() {
        return this.readerSession.readTlv();
    }
}
