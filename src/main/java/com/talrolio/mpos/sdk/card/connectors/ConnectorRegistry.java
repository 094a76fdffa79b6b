/*
 * Maps connector types to card connectors in a public mutable map that keeps insertion order.
 */
package com.talrolio.mpos.sdk.card.connectors;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectorRegistry {
    public final Map<ConnectorType, CardConnector> connectors = new LinkedHashMap<>();
}
