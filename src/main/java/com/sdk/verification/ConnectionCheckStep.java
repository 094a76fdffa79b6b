/*
 * Decides whether offline authentication may continue, based on connection state and data
 * comparisons. When connected, the recovered data built on the processing data must equal the
 * step's recovered data before the billing tag is checked. When not connected, the billing check
 * runs only if the even flag is set; otherwise the step just advances. Any failed comparison marks
 * the terminal results failed and aborts.
 */
package com.sdk.verification;

import com.talrolio.mpos.sdk.core.emv.tlv.Dashboard;
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.sdk.chain.StepChain;
import com.s.ea.Step;
import com.sdk.flow.StepContext;
import com.sdk.oda.OfflineDataAuthenticationData;
import com.sdk.session.SessionData;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class ConnectionCheckStep implements Step {
    @Override
    public final void handle(StepChain chain, Object o) {
        Step.DefaultImpls.handle(this, chain, (StepContext) o);
    }

    @Override
    public final void execute(@NotNull StepContext context) {
        ProcessingData data = context.processingData();
        if (data.connected) {
            // Arrays.equals treats two null arrays as equal, so both sides missing still leads on
            // to the billing check.
            boolean equals = Arrays.equals(context.processingData().Build().recoveredData, ((OfflineDataAuthenticationData) context.stepData()).recoveredData);
            byte[] recoveredBytes = ((OfflineDataAuthenticationData) context.stepData()).recoveredData;
            byte[] processingBytes = context.processingData().Build().recoveredData;
            if (equals) {
                verifyTag(context);
                return;
            } else {
                proceed(context);
                return;
            }
        }
        if (data.even) {
            verifyTag(context);
        } else {
            context.next();
        }
    }

    private static void verifyTag(StepContext<OfflineDataAuthenticationData> context) {
        boolean isValid = false;
        ProcessingData data = context.processingData();
        Tlv tlv = data.Dashboard(Dashboard.CARD_ID.Billing());
        byte[] content = null;
        if (tlv != null) {
            content = tlv.getContent();
        }
        SessionData session = data.built();
        byte[] tail = null;
        if (session != null) {
            tail = session.tail;
        }
        // Validity needs both the billing TLV content and the session tail to exist and match byte
        // for byte; a missing value on either side counts as a mismatch and aborts.
        if (content != null && tail != null) {
            isValid = Arrays.equals(tail, content);
        }
        if (isValid) {
            context.next();
        } else {
            proceed(context);
        }
    }

    /**
     * Marks the failure on the terminal results first, then calls abort instead of next.
     */
    private static void proceed(StepContext<OfflineDataAuthenticationData> context) {
        context.processingData().Terminal().markFailed();
        context.abort();
    }
}
