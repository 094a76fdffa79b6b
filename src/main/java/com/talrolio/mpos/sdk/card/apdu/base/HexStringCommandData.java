/*
 * Request data kept as a hex string and converted to bytes by HexConverter.hexToBytes on every
 * toByteArray call.
 */
package com.talrolio.mpos.sdk.card.apdu.base;

import org.jetbrains.annotations.NotNull;

public class HexStringCommandData extends RequestData<String> {

    public HexStringCommandData(@NotNull String data) {
        super(data);
    }

    @NotNull
    @Override
    public byte[] toByteArray() {
        return com.shared.text.HexConverter.hexToBytes(getData());
    }
}
