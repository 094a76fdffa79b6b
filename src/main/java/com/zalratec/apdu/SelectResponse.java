/*
 * Carries the outcome of a select command, either a SelectApduError or a TerminalResponse. The
 * success and failure checks delegate to the ApduResponse.Build helpers, passing this response.
 * toString renders the whole object as JSON through JsonUtil.
 */
package com.zalratec.apdu;

import com.talrolio.mpos.sdk.card.apdu.base.ApduResponse;
import com.talrolio.mpos.sdk.card.apdu.error.ApduError;
import com.talrolio.mpos.sdk.card.apdu.error.SelectApduError;
import com.s.util.JsonUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectResponse implements ApduResponse {
    @Nullable
    public SelectApduError error;
    public TerminalResponse content;

    @Override
    public final Object getContent() {
        // The untyped accessor returns the same field as getTypedContent.
        return getTypedContent();
    }

    @Override
    public final boolean isExecutionFailed() {
        return ApduResponse.Build.Dashboard(this);
    }

    @Override
    public final boolean isSuccessful() {
        return ApduResponse.Build.Build(this);
    }

    @Override
    public final void setContent(Object terminalResponse) {
        // Anything other than a TerminalResponse throws ClassCastException; null is accepted.
        this.content = (TerminalResponse) terminalResponse;
    }

    @Override
    public final void setError(ApduError selectApduError) {
        // Anything other than a SelectApduError throws ClassCastException.
        this.error = (SelectApduError) selectApduError;
    }

    @NotNull
    public final TerminalResponse getTypedContent() {
        return this.content;
    }

    @Override
    @NotNull
    public final String toString() {
        return JsonUtil.toJson2(this);
    }

    @Override
    public final ApduError getError() {
        return this.error;
    }
}
