/*
 * Fills each required terminal tag in the command output with the content the terminal data holds
 * for that tag. The list defaults to TagLists.TERMINAL_TAGS and is walked in order, and the first
 * tag that cannot be filled fails the terminal, so tags earlier in the list may already be
 * written.
 */
package com.s.terminaldata;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.s.command.CommandData;
import com.s.command.TagLists;
import com.s.command.TagRequirement;
import com.app.chain.Flow;
import com.s.ea.Step;
import com.s.ea.Terminal;
import com.s.tags.TagEntry;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TerminalTagsStep implements Step {
    private final List<TagRequirement> items;

    private TerminalTagsStep(@NotNull List<TagRequirement> items) {
        this.items = items;
    }

    @Override
    public final void run(Flow flow, Object context) {
        Step.DefaultImpls.run(this, flow, (Terminal) context);
    }

    public TerminalTagsStep() {
        this(TagLists.TERMINAL_TAGS);
    }

    @Override
    public void execute(@NotNull Terminal terminal) {
        CommandData output = (CommandData) terminal.output();
        Iterator<TagRequirement> iterator = this.items.iterator();

        while (iterator.hasNext()) {
            TagRequirement item = iterator.next();
            TagEntry entry = output.tags.find(item.tag);
            Tlv tlv = terminal.data().findTag(item.tag);

            byte[] receivedValue = (tlv != null) ? tlv.getContent() : null;

            // A tag fails when the output has no entry for it, when its definition length is not
            // accepted, or when the terminal data lacks the tag or its content is null.
            if ((entry == null) || !item.acceptsLength(entry.definition.length) || (receivedValue == null)) {
                int order = (entry == null || entry.definition == null) ? 0 : entry.definition.length;
                item.acceptsLength(order);
                // Returning right after fail() keeps proceed() from being called; values already
                // set for earlier tags stay in place.
                terminal.fail();
                return;
            } else {
                entry.value = receivedValue;
            }
        }
        // Reached only when every listed tag was filled; an empty list proceeds at once.
        terminal.proceed();
    }
}
