/*
 * Records in the verification results whether the card's processor requires SDA, then passes
 * control on.
 */
package com.lorlatec.oda;

import com.lorlatec.action.Action;
import com.lorlatec.bytes.ByteInfo;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.lorlatec.gpocontext.GpoContext;
import com.lorlatec.results.VerificationResults;

import org.jetbrains.annotations.NotNull;

public final class OdaSetup implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        VerificationResults results = terminal.kernelData().verificationResults();
        // The changed flag is set unconditionally, even when the bit keeps its earlier value.
        results.setChanged(true);

        boolean isSdaRequired = ((GpoContext) terminal.result()).processor.requiresSda();
        // The EIGHTH bit can be cleared as well as set: a processor that does not require SDA
        // writes false.
        results.bits.set(ByteInfo.ByteInfoType.EIGHTH, isSdaRequired);
        terminal.proceed();
    }
}
