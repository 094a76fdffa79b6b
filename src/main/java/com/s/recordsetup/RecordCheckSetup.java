/*
 * Runs three record steps in a nested chain whose context data comes from a RecordDataResolver.
 * The locator is first parsed into entries, records are read next, and repeated tags are then
 * rejected.
 */
package com.s.recordsetup;

import com.s.pipeline.Pipeline;
import com.s.recordchecks.ApplicationFileLocatorCheck;
import com.s.recordchecks.DuplicateTagCheck;
import com.s.recordchecks.ReadRecordsCheck;
import com.s.step.Chain;
import com.s.ea.Step;
import com.s.step.StepContext;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the record check chain with the data resolved by {@link RecordDataResolver}.
 */
public final class RecordCheckSetup implements Step {
    private final RecordDataResolver choices;

    private RecordCheckSetup(@NotNull RecordDataResolver choices) {
        this.choices = choices;
    }

    @Override
    public final void run(@NotNull StepContext terminal) {
        // The steps share one RecordData, so entries set by the locator step are in place before
        // the later steps run.
        terminal.runChain(choices, new Chain().then(new ApplicationFileLocatorCheck()).then(new ReadRecordsCheck()).then(new DuplicateTagCheck()));
    }

    public RecordCheckSetup() {
        // The only public constructor; it supplies a new RecordDataResolver.
        this(new RecordDataResolver());
    }

    @Override
    public final void handle(Pipeline activated, Object terminal) {
        Step.DefaultImpls.defaultHandle(this, activated, (StepContext) terminal);
    }
}
