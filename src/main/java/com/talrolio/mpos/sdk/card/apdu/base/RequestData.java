/*
 * Base for request payloads: keeps one data value for subclasses and builds its hex form by
 * passing itself to ByteArrayConvertible.DefaultImpls.
 */
package com.talrolio.mpos.sdk.card.apdu.base;

import org.jetbrains.annotations.NotNull;

public abstract class RequestData<Data> implements com.shared.data.ByteArrayConvertible {

    private final Data data;

    public RequestData(Data data) {
        this.data = data;
    }

    protected final Data getData() {
        return data;
    }

    @NotNull
    public String toHexString() {
       return com.shared.data.ByteArrayConvertible.DefaultImpls.toHexString(this);
    }
}
