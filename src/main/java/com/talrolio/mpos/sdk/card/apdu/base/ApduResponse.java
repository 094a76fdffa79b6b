/*
 * Contract for a card command's result that carries either typed content or an ApduError, with
 * static checks in Checks that read only the error.
 */
package com.talrolio.mpos.sdk.card.apdu.base;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ApduResponse<T, E extends ApduError> {

    T getContent();

    void setContent(T t);

    @Nullable
    E getError();

    void setError(@Nullable E e);

    boolean isSuccessful();

    boolean isExecutionFailed();

    // Status checks derived from a response's error
    final class Checks {
        public static <T, E extends ApduError> boolean hasNoError(@NotNull ApduResponse<T, E> div) {
            return (div.getError() == null);
        }

        /**
         * True only when an error exists and that error reports missing content.
         */
        public static <T, E extends ApduError> boolean hasMissingContent(@NotNull ApduResponse<T, E> div) {
            ApduError error = div.getError();
            return ((error != null) && error.isContentMissing());
        }


    }
}
