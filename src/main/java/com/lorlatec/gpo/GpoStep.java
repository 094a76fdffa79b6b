/*
 * Hands the terminal's GpoContext data to a new StepState and enters it with a chain that runs
 * GpoResultStep before GpoErrorStep.
 */
package com.lorlatec.gpo;

import com.lorlatec.action.Action;
import com.s.ea.Step;
import com.lorlatec.flow.StepChain;
import com.lorlatec.flow.StepState;
import com.s.ea.Terminal;
import com.lorlatec.gpocontext.GpoContext;
import com.lorlatec.gporesult.GpoErrorStep;
import com.lorlatec.gporesult.GpoResultStep;

import org.jetbrains.annotations.NotNull;

public final class GpoStep implements Step {
    @Override
    public final void process(Action action, Object context) {
        Step.Defaults.process(this, action, (Terminal) context);
    }

    @Override
    public final void process(@NotNull Terminal terminal) {
        // The cast assumes the terminal's current result is a GpoContext; any other result type
        // throws ClassCastException here.
        StepState transitionResponse = new StepState(((GpoContext) terminal.result()).data);
        terminal.enter(transitionResponse, new StepChain().then(new GpoResultStep()).then(new GpoErrorStep()));
    }
}
