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
 * Sets the SIXTH date flag when the certificate issue date lies after the transaction date.
 * When the date is missing, the chain finishes instead.
 */
public final class CertificateIssueDateCheck implements Step {

    @Override
    public final void run(@NotNull StepContext terminal) {
        // Extract data elements
        final ProcessingData tags = terminal.processingData();
        // Index 17 must stay matched to the certificate issue date delegate's property in
        // delegatedProperties.
        final ExpiryDate issueDate = (ExpiryDate) tags.certificateIssueDateDelegate.getValue(tags, ProcessingData.delegatedProperties[17]);

        // Determine Result
        boolean certificateIssueDate;

        // When the certificate issue date is missing
        if (issueDate == null) {
            // A missing issue date finishes the chain instead of proceeding, and the SIXTH flag
            // keeps its previous value.
            terminal.finish();
            return;
        } else {
            final Date transactionDate = terminal.getTransactionData().getTransactionDate();
            final Date certIssueDate = issueDate.toDate();

            // The comparison is strictly after: an issue date equal to the transaction date, or
            // one toDate cannot produce, leaves the flag clear.
            certificateIssueDate = certIssueDate != null ? certIssueDate.after(transactionDate) : false;
        }

        // Record result flag
        terminal.processingData().verificationResults().dateInfo.set(ByteInfo.ByteInfoType.SIXTH, certificateIssueDate);

        terminal.next();
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
