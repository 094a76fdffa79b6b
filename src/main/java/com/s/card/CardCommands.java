/*
 * Implements CardApi by building a command object per call and running it on the current
 * CardConnector. Each method pairs an ApduRequest with a response parser and a new
 * CardExceptionMonitor. The request comes from ApduCommandFactory or straight from an
 * ApduCommandType header. The method then calls execute with the connector and casts the returned
 * object to its result type. The connector is shared mutable state set through setConnector.
 * connect and disconnect enable or disable it and install or clear a
 * ConnectionEstablishedCallback.
 */
package com.s.card;

import com.talrolio.mpos.sdk.card.apdu.base.ApduRequest;
import com.talrolio.mpos.sdk.card.apdu.base.ByteCommandData;
import com.talrolio.mpos.sdk.card.apdu.base.HexStringCommandData;
import com.talrolio.mpos.sdk.card.apdu.base.StringCommandData;
import com.talrolio.mpos.sdk.card.connectors.CardConnector;
import com.s.apdu.ApduCommandFactory;
import com.s.command.ApduCommandType;
import com.s.getdata.GetDataCommand;
import com.s.getdata.GetDataResult;
import com.s.getdataparser.ApduResponseParser;
import com.s.gpo.ProcessingOptionsResult;
import com.s.monitor.CardExceptionMonitor;
import com.s.parser.ParserAdapter;
import com.s.putdata.PutDataCommand;
import com.s.putdata.PutDataResult;
import com.s.putdataparser.PutDataParser;
import com.s.raw.RawCommand;
import com.s.raw.RawCommandResult;
import com.s.rawparser.RawCommandParser;
import com.s.rawparser.RawDataParser;
import com.s.rawparser.RawFieldParser;
import com.s.readrecord.ReadRecordCommand;
import com.s.readrecord.ReadRecordResult;
import com.s.readrecordparser.ReadRecordResponseParser;
import com.s.select.SelectCommand;
import com.s.select.SelectResult;
import com.s.selectparser.SelectDataParser;
import com.s.selectparser.SelectFieldParser;
import com.s.application.SelectParser;

import org.jetbrains.annotations.NotNull;

public final class CardCommands implements CardApi {

    /**
     * Null until setConnector runs, and connect/disconnect call methods on it directly, so
     * setConnector must come first or they throw NullPointerException.
     */
    private CardConnector cardConnector;
    private final ApduCommandFactory apduBuilder;

    private CardCommands(
            @NotNull ApduCommandFactory apduBuilder
    ) {
        this.apduBuilder = apduBuilder;
    }

    /**
     * Supplies a new ApduCommandFactory to the private constructor.
     */
    public CardCommands() {
        this(new ApduCommandFactory());
    }

    @NotNull
    @Override
    public final CardConnector getConnector() {
        return cardConnector;
    }

    @Override
    public final void setConnector(@NotNull CardConnector cardConnector) {
        this.cardConnector = cardConnector;
    }

    @NotNull
    @Override
    public final SelectResult select(@NotNull String aidHex) {
        // Each call gets its own monitor instance; none is shared between commands.
        CardExceptionMonitor exceptionMonitor = new CardExceptionMonitor();

        // The cast depends on SelectCommand.execute returning a SelectResult; any other object
        // raises ClassCastException here.
        return (SelectResult) new SelectCommand(
                ApduCommandFactory.requestFor(new HexStringCommandData(aidHex)),
                new SelectParser(new ParserAdapter<>(new SelectDataParser(new SelectFieldParser()))),
                exceptionMonitor
        ).execute(cardConnector);
    }

    @NotNull
    @Override
    public final RawCommandResult sendCommand(@NotNull String apduCommandHex) {
        CardExceptionMonitor exceptionMonitor = new CardExceptionMonitor();

        // The command string is wrapped as HexStringCommandData, just as select wraps its AID as
        // HexStringCommandData.
        return (RawCommandResult) new RawCommand(
                ApduCommandFactory.requestFor(new HexStringCommandData(apduCommandHex)),
                new RawCommandParser(new ParserAdapter<>(new RawDataParser(new RawFieldParser()))),
                exceptionMonitor
        ).execute(cardConnector);
    }

    @NotNull
    @Override
    public final ProcessingOptionsResult getProcessingOptions(@NotNull byte[] commandData) {
        // The second header argument is fixed at 0 and the third is 3, where the resumed and data
        // variants pass the caller's Le and 2.
        return (ProcessingOptionsResult) ApduCommandFactory.processingOptionsCommand(
                ApduCommandType.headerOf(ApduCommandType.GET_PROCESSING_OPTIONS, 0, 3),
                commandData
        ).execute(cardConnector);
    }

    @NotNull
    @Override
    public final ProcessingOptionsResult getResumedProcessingOptions(int Le, @NotNull byte[] commandData) {
        // Differs from getProcessingOptionsData only in the command type passed to headerOf.
        return (ProcessingOptionsResult) ApduCommandFactory.processingOptionsCommand(
                ApduCommandType.headerOf(ApduCommandType.RESUME_GET_PROCESSING_OPTIONS, Le, 2),
                commandData
        ).execute(cardConnector);
    }

    @NotNull
    @Override
    public final ProcessingOptionsResult getProcessingOptionsData(int Le, @NotNull byte[] commandData) {
        return (ProcessingOptionsResult) ApduCommandFactory.processingOptionsCommand(
                ApduCommandType.headerOf(ApduCommandType.DATA_GET_PROCESSING_OPTIONS, Le, 2),
                commandData
        ).execute(cardConnector);
    }

    @NotNull
    @Override
    public final ReadRecordResult readRecordAgain(int sfi, int recordNumber) {
        // header takes the SFI and record number; the request carries null command data and 0 and
        // 2 as its numeric fields.
        return (ReadRecordResult) new ReadRecordCommand(new ApduRequest<>(ApduCommandType.READ_RECORD.header(sfi, recordNumber), null,
                0, 2, null), new ReadRecordResponseParser(), new CardExceptionMonitor()).execute(cardConnector);
    }

    @NotNull
    @Override
    public final ReadRecordResult readRecord(int sfi, int number) {
        // Builds the same request, parser and monitor as readRecordAgain, so both send identical
        // commands for the same arguments.
        return (ReadRecordResult) new ReadRecordCommand(new ApduRequest<>(ApduCommandType.READ_RECORD.header(sfi, number), null,
                0, 2, null), new ReadRecordResponseParser(), new CardExceptionMonitor()).execute(cardConnector);
    }

    @NotNull
    @Override
    public final PutDataResult putData(@NotNull byte[] scriptTemplate) {
        // The script template travels as ByteCommandData, with the fixed header arguments 223 and
        // 63 and 4 in place of the 2 the read requests pass.
        return (PutDataResult) new PutDataCommand(new ApduRequest<>(ApduCommandType.PUT_DATA.header(223, 63),
                new ByteCommandData(scriptTemplate), null, 4, null), new PutDataParser(), new CardExceptionMonitor())
                .execute(getConnector());
    }

    @NotNull
    @Override
    public final GetDataResult getDataObject() {
        // Fixed header arguments 223 and 61 and no command data, so every call sends the same
        // request.
        return (GetDataResult) new GetDataCommand(
                new ApduRequest<>(ApduCommandType.GET_DATA.header(223, 61), null, 0, 2, null),
                new ApduResponseParser(),
                new CardExceptionMonitor()
        ).execute(cardConnector);
    }

    @Override
    public final void connect(@NotNull CardConnectionListener cardReaderListener) {
        // The local copy makes the enable and callback calls act on one connector; the callback
        // receives the connector, this object and the listener.
        CardConnector connector = cardConnector;
        connector.setEnabled(true);
        connector.setOnConnectionEstablishedCallback(new ConnectionEstablishedCallback(connector, this, cardReaderListener));
    }

    @Override
    public final void disconnect() {
        // Undoes connect by disabling the connector and setting its callback to null.
        CardConnector connector = cardConnector;
        connector.setEnabled(false);
        connector.setOnConnectionEstablishedCallback(null);
    }
}
