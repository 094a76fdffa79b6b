/*
 * A ResponseHandler bound to one transaction and one TransactionCallbacks, so flow steps can
 * report outcomes, UI requests and key lookups without carrying the transaction.
 * KernelTransaction.execute builds one per run, passing itself, the chosen callbacks and its
 * countingStub stopwatch. It also holds a static helper that caches the process id.
 */
package com.s.ed;

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransactionResponseHandler implements ResponseHandler {
    private final TransactionCallbacks delegate;
    /**
     * The stopwatch shared with the KernelTransaction that built this handler, the same one that
     * getExecutionTime subtracts.
     */
    private final com.lorlatec.timing.Stopwatch timer;
    private final ProcessingTransaction transaction;

    public TransactionResponseHandler(@NotNull ProcessingTransaction transaction, @NotNull TransactionCallbacks delegate,
                                      @NotNull com.lorlatec.timing.Stopwatch timer) {
        this.transaction = transaction;
        this.delegate = delegate;
        this.timer = timer;
    }

    @Override
    public void onComplete(@NotNull TransactionOutcome outcome) {
        this.delegate.onComplete(this.transaction, outcome);
    }

    @Override
    public void onUiRequest(@NotNull UiRequest request) {
        this.delegate.onUiRequest(this.transaction, request);
    }

    @Nullable
    @Override
    public TerminalCAPublicKey onCAPKeyRequest(@NotNull String cardRID, @NotNull String cardCapkIndex) {
        return this.delegate.onCAPKeyRequest(this.transaction, cardRID, cardCapkIndex);
    }

    public static int counter = 0;
    public static int pid = 0;

    public static int getPid() {
        int currentCounter = counter;
        counter++;
        // The first call (counter 0) and every 6012739th call after it re-read the pid; all other
        // calls return the cached value.
        if ((currentCounter % 6012739) != 0) {
            return pid;
        }
        pid = android.os.Process.myPid();
        return pid;
    }
}
