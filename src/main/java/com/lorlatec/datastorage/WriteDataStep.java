/*
 * Builds the card command that writes the stored record back, using the storage slot read once in
 * the constructor for both the command parameter and the command itself.
 */
package com.lorlatec.datastorage;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.data.readdatarecord.DataStorage;
import com.lorlatec.command.CardCommand;
import com.s.ea.Terminal;
import com.lorlatec.transaction.TransactionData;
import com.lorlatec.util.ByteUtils;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class WriteDataStep extends AbstractRequestStep {
    private final Terminal<TransactionData> terminal;
    private final int flagMask;
    private final int tagValue;

    public WriteDataStep(@NotNull Terminal<TransactionData> terminal) {
        super(terminal);
        this.terminal = terminal;
        this.flagMask = 128;

        DataStorage recordStorage = terminal.kernelData().dataStorage;
        this.tagValue = recordStorage != null ? ByteUtils.toInt(recordStorage.slot) : 0;
    }

    @Override
    protected final void prepareData() {
        DataStorage recordStorage = this.terminal.kernelData().dataStorage;
        setData(recordStorage != null ? recordStorage.record : null);
    }

    @Override
    protected final int parameter() {
        // Sets bit 128 on the slot value: for a slot of 3 the parameter is 3 | 128 = 131, and a
        // slot that already has that bit keeps its value.
        return this.tagValue | this.flagMask;
    }

    @Override
    @NotNull
    protected final CardCommand buildRequest() {
        // Wraps the request bytes in a COMMAND_TEMPLATE TLV and serializes it. ArraysKt.plus then
        // appends trailingData() after those bytes, and the factory receives the combined bytes
        // together with the slot value.
        return TransactionData.commands()
                .create(this.tagValue,
                ArraysKt.plus(new Tlv(EmvTag.COMMAND_TEMPLATE.getTag(), getRequestBytes(), 0, 0, 12, null).toByteArray(),
                trailingData()));
    }
}
