/*
 * Builds a chain of tag steps and runs it on a terminal. A tag copy step always goes first and a
 * final tag step always goes last; the two focus steps go between them only when the terminal
 * data's focus flag is set. The chain is handed to the terminal together with the command data
 * resolver that the public constructor creates.
 */
package com.s.commandsetup;

import com.s.command.CommandData;
import com.s.command.CommandDataResolver;
import com.app.chain.Flow;
import com.s.ea.Resolver;
import com.s.ea.Step;
import com.s.pipeline.StepChain;
import com.s.ea.Terminal;
import com.s.tagsteps.FinalTagStep;
import com.s.tagsteps.FocusDataStep;
import com.s.tagsteps.FocusTagStep;
import com.s.tagsteps.TagCopyStep;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CommandSetupStep implements Step {
    private final Resolver<CommandData> steps;

    public CommandSetupStep() {
        this(new CommandDataResolver());
    }

    private CommandSetupStep(@NotNull Resolver<CommandData> steps) {
        this.steps = steps;
    }

    @Override
    public final void run(Flow flow, Object context) {
        // Casts the context to Terminal, so any other type raises ClassCastException before the
        // shared default run logic is reached.
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        Resolver<CommandData> step = this.steps;
        StepChain chain = new StepChain<>();
        chain.add(new TagCopyStep());
        boolean focus = terminal.data().focus;

        // With focus off the chain holds two steps, copy then final; with focus on it holds four,
        // with focus tag and focus data between them.
        if (terminal.data().focus) {
            chain.add(new FocusTagStep());
            chain.add(new FocusDataStep());
        }

        chain.add(new FinalTagStep());
        Unit unit = Unit.INSTANCE;
        terminal.runStepsWith(step, chain);
    }
}
