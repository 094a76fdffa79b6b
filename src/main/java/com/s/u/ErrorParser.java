/*
 * Generic contract turning a possibly null error payload into a non-null ApduError subtype.
 */
package com.s.u;

import com.talrolio.mpos.sdk.card.apdu.error.ApduError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ErrorParser<E extends ApduError> {

    @NotNull
    E parseError(@Nullable byte[] errorPayloadHex);
}
