/*
 * Picks and runs one request step for the terminal's data storage record, writing it when stored
 * content exists and reading it otherwise.
 */
package com.lorlatec.datastorage;

import com.talrolio.mpos.sdk.data.readdatarecord.DataStorage;
import com.lorlatec.action.Action;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class DataStorageStep implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        boolean hasStoredData;
        DataStorage dataStorage = terminal.kernelData().dataStorage;
        // A missing storage object and a storage whose record has null content both count as no
        // stored data, so either case takes the read path.
        if (dataStorage == null || dataStorage.record.getContent() == null) {
            hasStoredData = false;
        } else {
            hasStoredData = true;
        }
        AbstractRequestStep requestAction = hasStoredData ? new WriteDataStep(terminal) : new ReadDataStep(terminal);
        requestAction.run();
    }
}
