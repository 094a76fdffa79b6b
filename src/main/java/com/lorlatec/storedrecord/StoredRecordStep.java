/*
 * Decides per transaction whether to reuse a stored record. It first clears the You_2 flag on the
 * processing data. When business() and development both hold and the record store has data, it
 * builds a RecordKey from the dashboard, built() and can(). On a match it restores into
 * Dashboard() and sets You_2; on a mismatch it clears the store. It always finishes with proceed.
 */
package com.lorlatec.storedrecord;

import com.talrolio.mpos.sdk.cardreader.entrypoint.model.Dashboard;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.lorlatec.flow.KernelContext;
import com.s.ea.Step;
import com.lorlatec.pipeline.Pipeline;
import com.lorlatec.recordstore.RecordKey;
import com.lorlatec.recordstore.RecordStore;

import org.jetbrains.annotations.NotNull;

public final class StoredRecordStep implements Step {
    @Override
    public final void run(Pipeline pipeline, Object context) {
        Step.DefaultImpls.run(this, pipeline, (KernelContext) context);
    }

    @Override
    public final void process(@NotNull KernelContext terminal) {
        // Resetting first means You_2 is true after this step only if a restore happened during
        // this run.
        terminal.processingData().You_2 = false;
        if (terminal.processingData().business() && terminal.processingData().development) {
            RecordStore store = terminal.recordStore();
            // An empty store is left untouched: no key is built and nothing is cleared.
            if (!store.isEmpty()) {
                ProcessingData data = terminal.processingData();
                Dashboard dashboard = data.SaaS.As_3;
                // A missing dashboard puts null in the first key component instead of failing.
                if (store.matches(new RecordKey(
                        dashboard != null ? dashboard.Connect() : null,
                        data.built(),
                        data.can())
                )) {
                    store.restore(data.Dashboard());
                    data.You_2 = true;
                } else {
                    // A non-matching stored record is discarded, so a later run cannot restore it.
                    store.clear();
                }
            }
        }

        terminal.proceed();
    }
}
