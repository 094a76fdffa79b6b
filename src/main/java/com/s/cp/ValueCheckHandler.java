/*
 * Lets the chain continue only when the data's can() TLV holds exactly the single byte 2 and the
 * built FlagSupport reports value checking supported. Any other case clears the Dashboard build
 * entry, sets Connect and halts.
 */
package com.s.cp;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.sdk.config.FlagSupport;
import com.sdk.execution.Executor;
import com.s.ea.Step;
import com.sdk.pipeline.StepContext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class ValueCheckHandler implements Step {
    /**
     * The byte is compared as a one-element array, so content {2} passes while {2, 0} or an empty
     * array does not.
     */
    private final byte expectedValue;

    public ValueCheckHandler() {
        this.expectedValue = (byte) 2;
    }

    @Override
    public final void execute(final Executor executor, final Object input) {
        Step.DefaultImpls.execute(this, executor, (StepContext) input);
    }

    @Override
    public final void process(@NotNull final StepContext context) {
        final ProcessingData data = context.data();
        final Tlv tlv = data.can();
        final FlagSupport support = data.built();
        if (tlv != null) {
            tlv.getContent();
        }
        if (tlv != null) {
            final byte[] content = tlv.getContent();
            if (content != null && Arrays.equals(content, new byte[]{this.expectedValue}) && support != null && support.valueCheckSupported) {
                context.proceed();
                return;
            }
        }
        // This point is reached on a null TLV, null or mismatched content, or missing support. The
        // build changes are made before halt().
        final ProcessingData.Build enable = data.enable;
        enable.Dashboard = null;
        enable.Connect = true;
        context.halt();
    }
}
