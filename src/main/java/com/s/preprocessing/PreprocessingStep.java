/*
 * Runs three steps on a terminal: the feature chain, an inline step that reads three terminal data
 * flags and proceeds, and the follow-up chain. Each step instance is created once per
 * PreprocessingStep and reused on every execute call.
 */
package com.s.preprocessing;

import com.app.chain.Flow;
import com.s.ea.Step;
import com.s.pipeline.StepChain;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PreprocessingStep implements Step {
    private final PreprocessingStep$FeatureStep featureStep = new PreprocessingStep$FeatureStep();
    private final Step flagsStep = new Step() {
        @Override
        public final void run(Flow flow, Object context) {
            Step.DefaultImpls.run(this, flow, (Terminal) context);
        }

        @Override
        public void execute(@NotNull Terminal terminal) {
            boolean connected = terminal.data().connected;
            boolean even = terminal.data().even;
            boolean development = terminal.data().development;
            // Proceeds without a failure branch, so the chain moves on to the follow-up step.
            terminal.proceed();
        }
    };
    private final PreprocessingStep$FollowUpStep followUpStep = new PreprocessingStep$FollowUpStep();

    @Override
    public final void run(Flow flow, Object context) {
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        // Steps are added in run order: feature, flags, then follow-up.
        terminal.runSteps(new StepChain()
                .add(featureStep)
                .add(flagsStep)
                .add(followUpStep)
        );
    }
}
