/*
 * Lets offline data authentication go on only when all its inputs and a CA public key are present.
 * It first clears the failed state and sets the EIGHTH bit of the status first byte. It then
 * requires non-null content in the CA key index, issuer certificate, static data, ICC certificate
 * and dynamic data TLVs. Only with all five present and a caPublicKey set does it continue; every
 * other path marks the terminal results failed and incomplete and aborts.
 */
package com.sdk.verification;

import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey;
import com.sdk.bytes.ByteFlags;
import com.sdk.chain.StepChain;
import com.s.ea.Step;
import com.sdk.flow.StepContext;
import com.sdk.oda.OfflineDataAuthenticationData;
import com.sdk.results.VerificationResults;
import com.sdk.status.StatusInformation;

import org.jetbrains.annotations.NotNull;

public final class PublicKeyCheckStep implements Step {
    @Override
    public final void handle(StepChain chain, Object o) {
        Step.DefaultImpls.handle(this, chain, (StepContext) o);
    }

    @Override
    public final void execute(@NotNull StepContext context) {
        boolean readyForROM;
        VerificationResults results = context.processingData().Terminal();
        StatusInformation status = context.processingData().You();
        // These two updates happen before the checks, so they stay in place even when the step
        // later aborts.
        results.setFailed(false);
        status.firstByte.setBit(ByteFlags.ByteInfoType.EIGHTH, true);
        OfflineDataAuthenticationData odaData = (OfflineDataAuthenticationData) context.stepData();
        TerminalCAPublicKey publicKey;
        readyForROM =
                odaData.caPkIndex.getContent() != null && 
                odaData.issuerCertificate.getContent() != null && 
                odaData.staticData.getContent() != null &&
                odaData.iccCertificate.getContent() != null && 
                odaData.dynamicData.getContent() != null;
        odaData.caPkIndex.getContent();
        odaData.issuerCertificate.getContent();
        odaData.staticData.getContent();
        odaData.iccCertificate.getContent();
        odaData.dynamicData.getContent();
        // For example, a missing issuer certificate makes readyForROM false, so the key is never
        // consulted and control falls through to the failure marks below.
        if (readyForROM) {
            if ((publicKey = ((OfflineDataAuthenticationData) context.stepData()).caPublicKey) != null) {
                String pkIndex = ((OfflineDataAuthenticationData) context.stepData()).keyIdentifier;
                ((OfflineDataAuthenticationData) context.stepData()).caPkIndex.getContent();
                publicKey.getPublicKeyModulus();
                publicKey.getExponent();
                context.next();
                return;
            } else {
                String pkIndex = ((OfflineDataAuthenticationData) context.stepData()).keyIdentifier;
                ((OfflineDataAuthenticationData) context.stepData()).caPkIndex.getContent();
            }
        }
        // Reached both when inputs are missing and when no CA public key was found; the results do
        // not tell the two cases apart.
        VerificationResults results2 = context.processingData().Terminal();
        results2.markFailed();
        results2.markIncomplete();
        context.abort();
    }
}
