/*
 * Chooses the sub-flow for cardholder verification from CvmConditions. When cvmEnabled and
 * cdCvmPerformed are both true, it configures a CvmResolver with a chain holding only CcvStep.
 * Otherwise it configures a FixedResolver over the current input with a chain holding only
 * NoCvmStep.
 */
package com.s.ba;

import com.s.be.CvmConditions;
import com.s.ea.FixedResolver;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.app.chain.Pipeline;

import org.jetbrains.annotations.NotNull;

public final class CvmRoutingStep implements Step {
    @Override
    public final void handle(Pipeline b, Object out) {
        Step.DefaultImpls.handle(this, b, (Terminal) out);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        CvmConditions conditions = (CvmConditions) terminal.inputData();
        if (conditions.cvmEnabled && conditions.cdCvmPerformed) {
            terminal.configure(
                new com.s.bd.CvmResolver(),
                new com.s.ea.StepChain().add(
                    new com.s.ay.CcvStep()
                )
            );
        } else {
            // This branch reuses the terminal's current input object as the resolver's fixed value
            // instead of creating a new resolver type.
            terminal.configure(
                new FixedResolver(terminal.inputData()),
                new com.s.ea.StepChain().add(
                    new com.s.bb.NoCvmStep()
                )
            );
        }
    }
}
