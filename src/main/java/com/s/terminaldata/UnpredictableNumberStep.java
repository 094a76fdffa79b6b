/*
 * Writes the terminal's unpredictable number into the command output's entry for that EMV tag, and
 * fails the terminal when the entry is missing or its defined length is not 4.
 */
package com.s.terminaldata;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.s.command.CommandData;
import com.app.chain.Flow;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.s.tags.TagEntry;

import org.jetbrains.annotations.NotNull;

public final class UnpredictableNumberStep implements Step {
    private final int expectedValue;
    private final String unpredictableNumberTag;

    public UnpredictableNumberStep() {
        this.expectedValue = 4;
        this.unpredictableNumberTag = EmvTag.UNPREDICTABLE_NUMBER.getTag();
    }

    @Override
    public final void run(Flow flow, Object context) {
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        TagEntry entry = ((CommandData) terminal.output()).tags.find(this.unpredictableNumberTag);
        if (entry == null) {
            terminal.fail();
            return;
        }
        // Checks the entry's defined length, not the generated value; for example, a definition
        // length of 8 fails before any number is fetched.
        if (entry.definition.length != this.expectedValue) {
            terminal.fail();
        } else {
            // The number is fetched only on this path, so a failed check never calls
            // unpredictableNumber().
            entry.value = terminal.data().unpredictableNumber();
            terminal.proceed();
        }
    }
}
