package com.s.cu;

import com.talrolio.mpos.sdk.transaction.processing.ProcessingData;
import com.s.dy.ExpiryDate;
import com.s.flags.ByteInfo;
import com.s.pipeline.Pipeline;
import com.s.ea.Step;
import com.s.step.StepContext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the SEVENTH date flag when the application expiration date is missing or lies before
 * the transaction date, then proceeds to the next step.
 */
public final class ExpiryDateCheck implements Step {

    @Override
    public final void run(@NotNull StepContext terminal) {
        // Extract data element
        final ProcessingData tags = terminal.processingData();
        // Index 18 must stay matched to the expiration date delegate's property in
        // delegatedProperties.
        final ExpiryDate expiryDate = (ExpiryDate) tags.expirationDateDelegate.getValue(tags, ProcessingData.delegatedProperties[18]);

        // Determine Result
        boolean expirationDateResult;

        // When the expiration date is missing
        if (expiryDate == null) {
            // A missing expiration date counts as expired, so the flag is set.
            expirationDateResult = true;
        } else {
            final Date transactionDate = terminal.getTransactionData().getTransactionDate();
            final Date applicationExpirationDate = expiryDate.toDate();

            // The comparison is strictly before: a date equal to the transaction date, or one
            // toDate cannot produce, leaves the flag clear.
            expirationDateResult = applicationExpirationDate != null ? applicationExpirationDate.before(transactionDate) : false;
        }

        // Record result flag
        terminal.processingData().verificationResults().dateInfo.set(ByteInfo.ByteInfoType.SEVENTH, expirationDateResult);

        // Proceeds whichever way the flag went.
        terminal.next();
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
