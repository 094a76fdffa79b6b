/*
 * Runs a TlvBundle resolver together with a six-step chain that is built fresh on every execute
 * call. The steps are added in this order: reset flags, extract, check built data, process, check
 * TLV content, then mark the online-cryptogram need. The check steps cast the terminal's result to
 * TlvBundle, which matches the Resolver<TlvBundle> type held here.
 */
package com.sdk.validation;

import com.galvevik.selection.TlvBundle;
import com.sdk.bundle.TlvBundleResolver;
import com.sdk.callback.Callback;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.sdk.pipeline.StepChain;
import com.s.ea.Terminal;
import com.sdk.steps.ExtractDataStep;
import com.sdk.steps.OnlineCryptogramStep;
import com.sdk.steps.ProcessDataStep;
import com.sdk.steps.ResetProcessingStep;
import com.sdk.steps.ValidateBuildStep;
import com.sdk.steps.ValidateTlvContentStep;

import org.jetbrains.annotations.NotNull;

public final class TlvValidationStep implements Step {
    private final Resolver<TlvBundle> pipeline;

    /**
     * Private, so outside code gets the default TlvBundleResolver through the public constructor.
     */
    private TlvValidationStep(@NotNull Resolver<TlvBundle> pipeline) {
        this.pipeline = pipeline;
    }

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    public TlvValidationStep() {
        this(new TlvBundleResolver());
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        terminal.run(pipeline,
                new StepChain()
                        .add(new ResetProcessingStep())
                        .add(new ExtractDataStep())
                        .add(new ValidateBuildStep())
                        .add(new ProcessDataStep())
                        .add(new ValidateTlvContentStep())
                        .add(new OnlineCryptogramStep()));
    }
}
