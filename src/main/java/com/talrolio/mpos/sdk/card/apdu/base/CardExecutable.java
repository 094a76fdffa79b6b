/*
 * Contract for work run against a card connector that also makes the response object it fills.
 */
package com.talrolio.mpos.sdk.card.apdu.base;

import com.talrolio.mpos.sdk.card.connectors.CardConnector;

import org.jetbrains.annotations.NotNull;

public interface CardExecutable<Response> {
    Response execute(@NotNull CardConnector connector);

    Response createResponse();
}
