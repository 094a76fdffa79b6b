/*
 * Receives transaction outcomes and card events, one method per event, plus showMessage for
 * messages shown to the user.
 */
package com.s.ea;

import com.talrolio.mpos.sdk.transaction.outcome.TryAgainOutcomeType;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OutcomeListener {
    void onEndApplication();

    void onTryAgain(@NotNull TryAgainOutcomeType tryAgainOutcomeType);

    void onCardDetected();

    void onCardRemoved();

    void onOnlineRequest();

    void onApproved();

    void onDeclined();

    void onApplicationSelected();

    void showMessage(@Nullable int code, @Nullable UiRequest.MessageIdentifier identifier, boolean flag);

    final class DefaultImpls {
        // Applies the default arguments of showMessage selected by the bits of mask.
        public static void showMessage$default(OutcomeListener listener, int code,
                UiRequest.MessageIdentifier identifier, boolean flag, int mask) {
            // For example, mask 5 sets bits 1 and 4, so code becomes 0 and flag becomes false
            // while identifier passes through; mask 0 passes all three unchanged.
            listener.showMessage((mask & 1) != 0 ? 0 : code,
                    (mask & 2) != 0 ? UiRequest.MessageIdentifier.INSERT_SWIPE_OR_TRY_ANOTHER_CARD : identifier,
                    (mask & 4) != 0 ? false : flag);
        }
    }
}
