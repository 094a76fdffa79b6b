/*
 * Gathers the tag of every record TLV, followed by every processing-data TLV, and checks that no
 * tag repeats. Unique tags let the chain advance; any repeat reports DUPLICATE_DATA instead.
 */
package com.s.recordchecks;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.pipeline.Pipeline;
import com.s.recorddata.RecordData;
import com.s.step.ErrorReporter;
import com.s.ea.Step;
import com.s.step.StepContext;
import com.s.ea.TerminalState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Reports {@link TerminalState#DUPLICATE_DATA} when a tag occurs more than once among the record
 * TLVs and the processing data TLVs; otherwise proceeds to the next step.
 */
public final class DuplicateTagCheck implements Step {

    public static int seq;
    public static int tid;

    public static int nextTid() {
        int value = seq;
        seq = value + 1;
        return (value % 5728045 == 0) ? (DuplicateTagCheck.tid = android.os.Process.myTid()) : DuplicateTagCheck.tid;
    }

    @Override
    public final void run(@NotNull StepContext terminal) {
        // A tag found once in the records and once in the processing data counts as a repeat, as
        // does a repeat within either list.
        final Iterable<Tlv> data = kotlin.collections.CollectionsKt.plus((Collection) ((RecordData) terminal.data()).recordTlvs, (Iterable) terminal.processingData().tlvList());
        final List<String> tagHexes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(data, 10));
        for (Tlv tlv : data) {
            tagHexes.add(tlv.getTag());
        }
        if (isUniqueTags(tagHexes)) {
            terminal.next();
        } else {
            ErrorReporter.DefaultImpls.reportError(terminal, TerminalState.DUPLICATE_DATA, null, false, 6);
        }
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }

    /**
     * Set.add returns false for a tag already seen, so uniqueness holds exactly when the set ends
     * as large as the list.
     */
    private static boolean isUniqueTags(List<String> tagHexList) {
        final Set<String> set = new LinkedHashSet<>();
        final List<String> duplicates = new ArrayList<>();
        for (final String tagHex : tagHexList) {
            if (!set.add(tagHex)) {
                duplicates.add(tagHex);
            }
        }

        // Example: tags 9F08, 5F24, 9F08 give a set of size 2 against a list of 3, so the result
        // is false; an empty list gives true.
        return tagHexList.size() == set.size();
    }

}
