/*
 * Adapts TransactionCallbacks to the SDK's TransactionHandler by forwarding each call one to one,
 * with the arguments unchanged. Only the target names differ: onUiRequest goes to onUIRequest,
 * onDataStorage goes to onDataStorageProcessingRequest, and onExtendedLogging goes to
 * onExtendedLoggingDataProcessingRequest. A transaction built with these callbacks therefore
 * reports completion, UI requests and key lookups straight to the handler.
 */
package com.s.ed;

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse;
import com.talrolio.mpos.sdk.transaction.TransactionHandler;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HandlerCallbacks implements TransactionCallbacks {
    private final TransactionHandler handler;

    public HandlerCallbacks(@NotNull TransactionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete(@NotNull ProcessingTransaction transaction, @NotNull TransactionOutcome outcome) {
        this.handler.onComplete(transaction, outcome);
    }

    @Override
    public void onUiRequest(@NotNull ProcessingTransaction transaction, @NotNull UiRequest request) {
        this.handler.onUIRequest(transaction, request);
    }

    @Nullable
    @Override
    public TerminalCAPublicKey onCAPKeyRequest(@NotNull ProcessingTransaction transaction, @NotNull String cardRID, @NotNull String cardCapkIndex) {
        return this.handler.onCAPKeyRequest(transaction, cardRID, cardCapkIndex);
    }

    @Override
    public void onDataStorage(@NotNull DataStorageRequest read, @NotNull Function1<? super DataStorageResponse, Unit> write) {
        this.handler.onDataStorageProcessingRequest(read, write);
    }

    @Override
    public void onExtendedLogging(@NotNull ExtendedLoggingDataRequest read, @NotNull Function1<? super ExtendedLoggingDataResponse, Unit> write) {
        this.handler.onExtendedLoggingDataProcessingRequest(read, write);
    }
}
