/*
 * Runs a match-then-branch step. execute parses a TLV from the terminal, asks the subclass for a
 * matcher, checks the TLV against it, and then calls onSuccess or onFailure. Subclasses supply
 * kernelName, createStep and parseTlv; by default a match proceeds the terminal and a mismatch
 * fails it with the default state.
 */
package com.s.ax;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.ea.AccountRules;
import com.s.ea.Step;
import com.s.ea.TerminalState;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TlvMatchStep<InputData> implements Step {

    @Override
    public final void handle(com.app.chain.Pipeline output, Object input) {
        Step.DefaultImpls.handle(
            this,
            output,
            (Terminal) input
        );
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        Tlv tlv = parseTlv(terminal);
        // createStep is called on every execution, so a subclass such as KernelBase hands out a
        // new matcher each time.
        if (createStep().matches(tlv))
            onSuccess(tlv, terminal);
        else onFailure(tlv, terminal);
    }

    @NotNull
    protected abstract String kernelName();

    @NotNull
    protected abstract com.s.ds.Matcher<Tlv> createStep();

    @NotNull
    protected abstract Tlv parseTlv(@NotNull Terminal<InputData> terminal);

    /**
     * Public and non-final, so subclasses can replace the success path that would otherwise just
     * proceed.
     */
    public void onSuccess(
            @NotNull Tlv tlv,
            @NotNull Terminal<InputData> terminal
    ) {

        terminal.proceed();
    }

    public void onFailure(@Nullable Tlv tlv, @NotNull Terminal<InputData> terminal) {
        
        AccountRules.DefaultImpls.fail(
            terminal,
            TerminalState.DEFAULT_STATE,
            null,
            false,
            6
        );
    }
}
