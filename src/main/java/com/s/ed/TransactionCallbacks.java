/*
 * Callbacks a transaction reports to: completion, UI requests, CA public key lookups, data storage
 * and extended logging. Each of the first three receives the transaction, so one implementation
 * can serve many transactions; HandlerCallbacks forwards them to an SDK TransactionHandler.
 */
package com.s.ed;

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataRequest;
import com.talrolio.mpos.sdk.data.external.initiateapplicationprocessingconnect.ExtendedLoggingDataResponse;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageRequest;
import com.talrolio.mpos.sdk.data.external.readdatarecord.DataStorageResponse;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransactionCallbacks {
    void onComplete(@NotNull ProcessingTransaction transaction, @NotNull TransactionOutcome outcome);

    void onUiRequest(@NotNull ProcessingTransaction transaction, @NotNull UiRequest request);

    @Nullable
    TerminalCAPublicKey onCAPKeyRequest(@NotNull ProcessingTransaction transaction, @NotNull String cardRID, @NotNull String cardCapkIndex);

    /**
     * Unlike the key lookup, the answer is delivered by invoking callback with the response, not
     * by returning it.
     */
    void onDataStorage(@NotNull DataStorageRequest request, @NotNull Function1<? super DataStorageResponse, Unit> callback);

    void onExtendedLogging(@NotNull ExtendedLoggingDataRequest request, @NotNull Function1<? super ExtendedLoggingDataResponse, Unit> callback);
}
