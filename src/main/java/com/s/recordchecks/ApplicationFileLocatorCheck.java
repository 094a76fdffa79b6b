/*
 * Parses the application file locator into AflEntry values. resolveTlv supplies the locator TLV
 * from the record data, or an AFL-tagged TLV with no content when none is held. process splits the
 * content into fixed-size entries by the AflLayout, stores them on the record data and then defers
 * to the base class. onComplete marks the step done, sends a card-read-successfully UI request and
 * finishes the chain.
 */
package com.s.recordchecks;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest;
import com.s.ax.KernelBase;
import com.s.recorddata.AflEntry;
import com.s.recorddata.RecordData;
import com.s.step.StepContext;
import com.s.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits the application file locator into entries using the layout held by the record data.
 * A missing locator is replaced by a placeholder TLV without content.
 */
public final class ApplicationFileLocatorCheck extends KernelBase<RecordData> {
    public ApplicationFileLocatorCheck() {
        super(null, null, 3);
    }

    @Override
    public final void onComplete(@Nullable Tlv tlv, @NotNull StepContext<RecordData> terminal) {
        terminal.markDone();
        terminal.uiListener()
                .onUiRequest(terminal,
                new UiRequest(UiRequest.MessageIdentifier.CARD_READ_OK_REMOVE_CARD,
                UiRequest.Status.CARD_READ_SUCCESSFULLY, null, null, null, null, null, 124, null));
        terminal.finish();
    }

    @Override
    public final void process(@NotNull Tlv tlv, @NotNull StepContext<RecordData> terminal) {
        RecordData data = terminal.data();
        AflLayout layout = data.aflLayout;
        byte[] content = tlv.getContent();
        List entries;
        if (content != null) {
            // Capacity is the number of whole entries; entrySize must be positive, both for this
            // division and for the progression step.
            ArrayList parsed = new ArrayList<>(content.length / layout.entrySize);
            entries = parsed;
            // Walk the locator one entry at a time
            IntProgression progression = RangesKt.step(ArraysKt.getIndices(content), layout.entrySize);
            int first = progression.getFirst();
            int last = progression.getLast();
            int step = progression.getStep();
            // Empty content gives indices 0..-1, so the loop is skipped and the list stays empty.
            if (step >= 0 ? first <= last : first >= last) {
                while (true) {
                    // Only complete entries are read
                    if (first + layout.entrySize > content.length) {
                        break;
                    }
                    // The mask binds before the OR. With highShift 3, lowMask 0x07 and lowBits 0,
                    // a first byte of 0x1C gives high 3 and low 4.
                    int high = ByteUtils.toUnsigned(content[first]) >> layout.highShift;
                    int low = ByteUtils.toUnsigned(content[first]) & layout.lowMask | layout.lowBits;
                    int second = ByteUtils.toUnsigned(content[layout.secondOffset + first]);
                    int third = ByteUtils.toUnsigned(content[layout.thirdOffset + first]);
                    int fourth = ByteUtils.toUnsigned(content[layout.fourthOffset + first]);
                    // AflEntry takes the high part as its fourth argument, after the second and
                    // third bytes.
                    parsed.add(new AflEntry(low, second, third, high, fourth));
                    if (first == last) {
                        break;
                    }
                    first += step;
                }
            }
        } else {
            entries = CollectionsKt.emptyList();
        }
        // The entries are stored before super.process, so the base handling runs with them already
        // in place.
        data.aflEntries = entries;
        super.process(tlv, terminal);
    }

    @Override
    @NotNull
    public final com.talrolio.mpos.sdk.core.emv.tlv.Tlv resolveTlv(@NotNull StepContext<RecordData> terminal) {
        final com.talrolio.mpos.sdk.core.emv.tlv.Tlv afl = terminal.data().afl;
        final com.talrolio.mpos.sdk.core.emv.tlv.Tlv tlv;
        if (afl == null) {
            tlv = new com.talrolio.mpos.sdk.core.emv.tlv.Tlv(EmvTag.APPLICATION_FILE_LOCATOR_AFL.tag(), null, 0, 0, 14, null);
        } else {
            tlv = afl;
        }
        return tlv;
    }

    @Override
    @NotNull
    public final String name() {
        return "ApplicationFileLocatorCheck";
    }

}
