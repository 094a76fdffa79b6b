/*
 * Checks a command response in the terminal's pipeline. With no request data it stops early;
 * otherwise it builds a resolver from that request and a chain of validators and passes both to
 * the terminal. The chain checks the response as a whole, then five tags, four of them with a
 * one-value length range, and ends with ODA setup.
 */
package com.sdk.response;

import com.talrolio.mpos.sdk.core.emv.tlv.EmvTag;
import com.sdk.callback.Callback;
import com.sdk.check.ResponseValidator;
import com.sdk.command.CommandResolver;
import com.lorlatec.oda.OdaSetup;
import com.s.ea.Step;
import com.sdk.pipeline.StepChain;
import com.s.ea.Terminal;
import com.sdk.request.RequestData;
import com.sdk.tags.TagValidator;

import kotlin.ranges.IntRange;

import org.jetbrains.annotations.NotNull;

public final class CommandResponseStep implements Step {
    private final int aipRangeEnd;
    private final int atcRangeEnd;
    private final int cryptogramRangeEnd;
    private final int cprRangeEnd;

    public CommandResponseStep() {
        aipRangeEnd = 2;
        atcRangeEnd = 2;
        cryptogramRangeEnd = 1;
        cprRangeEnd = 2;
    }

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        // The cast throws ClassCastException if o is not a Terminal.
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        RequestData requestData = terminal.getProcessingData().requestData;
        if (requestData == null) {
            // Returning right after abort means no resolver or chain is built.
            terminal.abort();
            return;
        }
        CommandResolver resolver = new CommandResolver(requestData);
        StepChain chain = new StepChain<>()
                .add(new ResponseValidator())
                .add(new TagValidator(EmvTag.APPLICATION_INTERCHANGE_PROFILE, new IntRange(aipRangeEnd, aipRangeEnd)))
                .add(new TagValidator(EmvTag.APPLICATION_TRANSACTION_COUNTER_ATC, new IntRange(atcRangeEnd, atcRangeEnd)))
                .add(new TagValidator(EmvTag.ISSUER_APPLICATION_DATA))
                .add(new TagValidator(EmvTag.CRYPTOGRAM_INFORMATION_DATA, new IntRange(cryptogramRangeEnd, cryptogramRangeEnd)))
                .add(new TagValidator(EmvTag.CARD_PROCESSING_REQUIREMENTS_CPR, new IntRange(cprRangeEnd, cprRangeEnd)))
                .add(new OdaSetup());
        terminal.run(resolver, chain);
    }
}
