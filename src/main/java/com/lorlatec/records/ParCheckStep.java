/*
 * Looks up the payment account reference TLV in the terminal's record response, then passes
 * control on without reporting any error.
 */
package com.lorlatec.records;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.lorlatec.action.Action;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.lorlatec.record.RecordResponse;

import org.jetbrains.annotations.NotNull;

public final class ParCheckStep implements Step {
    private final int expectedLength;

    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    public ParCheckStep() {
        this.expectedLength = 29;
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        // The cast requires the terminal's result to be a RecordResponse. The returned Tlv is also
        // dereferenced without a null check, so findTlv must return an object even for an absent
        // tag.
        Tlv findTlv = ((RecordResponse) terminal.result()).findTlv(EmvTag.PAYMENT_ACCOUNT_REFERENCE.getTag());

        // The values are only read; this step always proceeds.
        findTlv.getContent();
        findTlv.getLength();
        EmvTag.PAYMENT_ACCOUNT_REFERENCE.getTag();
        findTlv.getLength();
        terminal.proceed();
    }
}
