package com.s.cu;

import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.s.flags.ByteInfo;
import com.s.pipeline.Pipeline;
import com.s.ea.Step;
import com.s.step.StepContext;

import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the FIFTH key flag when the RID of the selected application is among the known RIDs,
 * then proceeds to the next step.
 */
public final class RidCheck implements Step {

    @Override
    public final void run(@NotNull StepContext terminal) {
        // Extract the data elements
        final ProcessingData tags = terminal.processingData();
        final byte[] extractedRid = tags.selection().rid();
        final Iterable<byte[]> rids = tags.rids();

        // Find the element in the list where the RID matches the extracted RID
        byte[] selectedRid = null;
        // Arrays.equals compares the byte contents, where == would only match the same array
        // object. The search stops at the first match.
        Iterator<byte[]> it = rids.iterator();
        while (it.hasNext()) {
            final byte[] item = it.next();
            if (Arrays.equals(item, extractedRid)) {
                selectedRid = item;
                break;
            }
        }

        // Record result flag
        if (selectedRid != null) {
            final ProcessingData data = terminal.processingData();
            data.verificationResults().keyInfo.set(ByteInfo.ByteInfoType.FIFTH, true);
        }
        tags.rids().isEmpty();
        final int extractedRidSize = extractedRid.length;
        tags.verificationResults().getRiskFlag();
        // Proceeds whether or not a RID matched.
        terminal.next();
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
