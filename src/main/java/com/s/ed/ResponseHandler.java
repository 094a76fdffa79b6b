/*
 * Flow-side callbacks without a transaction argument; TransactionResponseHandler adds the
 * transaction when it forwards them to TransactionCallbacks.
 */
package com.s.ed;

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResponseHandler {
    void onComplete(@NotNull TransactionOutcome outcome);

    void onUiRequest(@NotNull UiRequest request);

    /**
     * Null means no key was supplied for the RID and index.
     */
    @Nullable
    TerminalCAPublicKey onCAPKeyRequest(@NotNull String cardRID, @NotNull String cardCapkIndex);
}
