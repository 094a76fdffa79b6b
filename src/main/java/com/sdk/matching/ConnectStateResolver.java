/*
 * Turns a ControlRule into a ConnectState by hex-encoding the rule's value and comparing it,
 * ignoring case, with the rule's expected hex. The rule's controls are passed along unchanged.
 */
package com.sdk.matching;

import com.sdk.encoding.Hex;
import com.s.ea.Resolver;
import com.sdk.pipeline.StepContext;
import com.sdk.rules.ControlRule;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class ConnectStateResolver implements Resolver {
    @NotNull
    private final ControlRule rule;

    public ConnectStateResolver(@NotNull final ControlRule rule) {
        this.rule = rule;
    }

    @Override
    public final Object resolve(final StepContext context) {
        final ControlRule rule = this.rule;
        final byte[] value = rule.value;
        final String hex = (value != null) ? Hex.encode(value) : null;
        // Kotlin's equals with ignoreCase treats two nulls as equal, so a null value matches a
        // null expectedHex; "1f" and "1F" also match.
        return new ConnectState(StringsKt.equals(hex, rule.expectedHex, true), rule.controls);
    }
}
