/*
 * Declares the card operations a caller issues through a replaceable CardConnector: selecting by
 * hex AID, sending a raw hex APDU, three processing-options variants, reading records, and putting
 * and getting data. Each command returns a non-null typed result, and connect/disconnect register
 * or clear a CardConnectionListener on the connector.
 */
package com.s.card;

import com.talrolio.mpos.sdk.card.connectors.CardConnector;
import com.s.getdata.GetDataResult;
import com.s.gpo.ProcessingOptionsResult;
import com.s.putdata.PutDataResult;
import com.s.raw.RawCommandResult;
import com.s.readrecord.ReadRecordResult;
import com.s.select.SelectResult;

import org.jetbrains.annotations.NotNull;

public interface CardApi {

    @NotNull
    CardConnector getConnector();

    void setConnector(@NotNull CardConnector cardConnector);

    @NotNull
    SelectResult select(@NotNull String aidHex);

    @NotNull
    RawCommandResult sendCommand(@NotNull String apduCommandHex);

    @NotNull
    ProcessingOptionsResult getProcessingOptions(@NotNull byte[] commandData);

    /**
     * Unlike getProcessingOptions, this variant and getProcessingOptionsData take Le from the
     * caller.
     */
    @NotNull
    ProcessingOptionsResult getResumedProcessingOptions(int Le, @NotNull byte[] commandData);

    @NotNull
    ProcessingOptionsResult getProcessingOptionsData(int Le, @NotNull byte[] commandData);

    @NotNull
    ReadRecordResult readRecordAgain(int sfi, int recordNumber);

    @NotNull
    ReadRecordResult readRecord(int sfi, int number);

    @NotNull
    PutDataResult putData(@NotNull byte[] scriptTemplate);

    @NotNull
    GetDataResult getDataObject();

    void connect(@NotNull CardConnectionListener cardReaderListener);

    void disconnect();
}
