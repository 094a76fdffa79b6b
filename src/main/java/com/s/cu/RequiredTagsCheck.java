package com.s.cu;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.s.checkconfig.CheckConfig;
import com.s.pipeline.Pipeline;
import com.s.ea.Step;
import com.s.step.StepContext;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that the APPLICATION_EFFECTIVE_DATE and APPLICATION_VERSION_NUMBER_CARD tags are present
 * with content in the processing data. If both are, the next step runs; otherwise the chain finishes.
 */
public final class RequiredTagsCheck implements Step {

    @Override
    public final void run(@NotNull StepContext terminal) {
        final boolean applicationEffectiveDateTLVPresent = hasTagValue(EmvTag.APPLICATION_EFFECTIVE_DATE, terminal);
        final boolean applicationVersionNumberTLVPresent = hasTagValue(EmvTag.APPLICATION_VERSION_NUMBER_CARD, terminal);

        // Both tags need content to proceed
        if (applicationEffectiveDateTLVPresent && applicationVersionNumberTLVPresent) {
            // A missing tag ends the whole chain, so ApplicationVersionCheck and
            // CertificateIssueDateCheck run only when both tags are present.
            terminal.next();
        } else {
            terminal.finish();
        }
    }

    /**
     * A tag counts as present only when its TLV exists and its content is non-null. A TLV with
     * null content counts as absent, while an empty content array counts as present.
     */
    private static boolean hasTagValue(final EmvTag tag, final StepContext<CheckConfig> terminal) {
        final ProcessingData tags = terminal.processingData();
        final Tlv tlv = tags.getTlv(tag.tag());
        return (tlv != null ? tlv.getContent() : null) != null;
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
