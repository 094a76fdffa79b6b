/*
 * Contract for a card reader session that holds the current command, takes listeners and a
 * callback, reports busy state and a status code, and reads TLV data; ProcessingTransaction
 * extends it.
 */
package com.lorlatec.reader;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReaderSession extends com.lorlatec.session.Session {

    void setCallback(@NotNull SessionCallback session);

    @NotNull
    com.lorlatec.command.ReaderCommand getCommand();

    boolean addListener(@NotNull ReaderListener listener);

    boolean isBusy();

    int getStatusCode();

    void setCommand(@NotNull com.lorlatec.command.ReaderCommand command);

    /**
     * Nullable, so a caller has to handle a read that yields no TLV.
     */
    @Nullable
    Tlv readTlv();

}
