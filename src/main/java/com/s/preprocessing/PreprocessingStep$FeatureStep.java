/*
 * Runs the feature preprocessing chain on a terminal: read, validation, flags, options and store
 * steps, added in that order, with a new FeatureDataResolver made on each call. A static call
 * counter and a cached process id are shared by every caller of currentPid.
 */
package com.s.preprocessing;

import com.s.feature.FeatureDataResolver;
import com.s.featuresteps.FeatureFlagsStep;
import com.s.featuresteps.FeatureOptionsStep;
import com.s.featuresteps.FeatureReadStep;
import com.s.featuresteps.FeatureStoreStep;
import com.s.featuresteps.FeatureValidationStep;
import com.app.chain.Flow;
import com.s.ea.Step;
import com.s.pipeline.StepChain;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class PreprocessingStep$FeatureStep implements Step {
    /**
     * Counts currentPid calls across all callers; after passing Integer.MAX_VALUE it wraps to
     * negative values, and only a remainder of exactly zero triggers a refresh.
     */
    public static int callCount;
    public static int cachedPid;

    @Override
    public final void run(Flow flow, Object context) {
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        terminal.runStepsWith(new FeatureDataResolver(),
                new StepChain().add(new FeatureReadStep()).add(new FeatureValidationStep()).add(new FeatureFlagsStep())
                .add(new FeatureOptionsStep()).add(new FeatureStoreStep()));
    }

    // Returns the cached process id, refreshing it only once every 7410074 calls.
    public static int currentPid() {
        int count = callCount;
        // The first call sees count 0, so cachedPid is filled before it is ever returned; the next
        // 7410073 calls return the cached value.
        int remainder = count % 7410074;
        callCount = count + 1;
        if (remainder != 0) {
            return cachedPid;
        }
        return cachedPid = android.os.Process.myPid();
    }

    /**
     * Package-private, so instances come from code in com.s.preprocessing, such as
     * PreprocessingStep.
     */
    PreprocessingStep$FeatureStep() {
    }
}
