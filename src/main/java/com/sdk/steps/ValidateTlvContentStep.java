/*
 * Fails the terminal unless the current TlvBundle result holds a Tlv with non-null content, and
 * otherwise lets processing continue.
 */
package com.sdk.steps;

import com.talrolio.mpos.sdk.core.emv.tlv.Tlv;
import com.galvevik.selection.TlvBundle;
import com.sdk.callback.Callback;
import com.s.ea.Step;
import com.s.ea.Terminal;

import org.jetbrains.annotations.NotNull;

public final class ValidateTlvContentStep implements Step {

    // Delegates to the interface's default implementation.
    @Override
    public final void handle(Callback callback, Object o) {
        Step.DefaultImpls.handle(this, callback, (Terminal) o);
    }

    @Override
    public final void execute(@NotNull Terminal terminal) {
        Tlv tlv = ((TlvBundle) terminal.getResult()).tlv;
        // A missing Tlv and a Tlv with null content both reach fail, because the null-safe read
        // turns a null tlv into null.
        if ((tlv != null ? tlv.getContent() : null) == null) {
            terminal.fail();
            return;
        }
        terminal.proceed();
    }
}
