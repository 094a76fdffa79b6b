/*
 * Middle step of the CCV chain. When CVM failed and a signature is required, it sets a signature
 * outcome and completes the terminal; otherwise it proceeds to the next step. A static helper,
 * which execute does not use, caches the runtime's maximum heap size behind a call counter.
 */
package com.s.az;

import com.talrolio.mpos.sdk.transaction.outcome.CardholderVerificationMethod;
import com.talrolio.mpos.sdk.transaction.outcome.OutcomeParameters;
import com.s.bf.CcvState;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class SignatureStep implements Step {

    public static int counter = 0;
    public static int maxHeap = 0;

    @Override
    public final void handle(com.app.chain.Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        CcvState state = (CcvState) terminal.inputData();

        // Both flags are needed; cvmFailed true with signatureRequired false falls through to
        // proceed.
        if (state.cvmFailed && state.signatureRequired) {
            terminal.processingData().outcomeParameters = new OutcomeParameters(
                null,
                null,
                CardholderVerificationMethod.SIGNATURE,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                0L,
                null,
                4091,
                null
            );
            terminal.complete();
        } else {
            terminal.proceed();
        }
    }

    // Reads the maximum heap size only once every 5422989 calls.
    public static int maxHeapSize() {
        int counter = SignatureStep.counter;
        SignatureStep.counter = counter + 1;
        // Call 0 reads the heap limit; calls 1 through 5422988 return the cached value, and call
        // 5422989 reads it again.
        if (counter % 5422989 != 0) return SignatureStep.maxHeap;
        int maxHeap = (int) Runtime.getRuntime().maxMemory();
        SignatureStep.maxHeap = maxHeap;
        return maxHeap;
    }
}
