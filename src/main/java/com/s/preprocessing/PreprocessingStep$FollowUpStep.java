/*
 * Hands the terminal a one-step chain holding FeatureFollowUpStep, run without a resolver, unlike
 * the feature step.
 */
package com.s.preprocessing;

import com.s.featuresteps.FeatureFollowUpStep;
import com.app.chain.Flow;
import com.s.ea.Step;
import com.s.pipeline.StepChain;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PreprocessingStep$FollowUpStep implements Step {
    @Override
    public final void run(Flow flow, Object context) {
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        terminal.runSteps(new StepChain().add(new FeatureFollowUpStep()));
    }

    /**
     * Package-private; PreprocessingStep creates the instance that it runs last.
     */
    PreprocessingStep$FollowUpStep() {
    }
}
