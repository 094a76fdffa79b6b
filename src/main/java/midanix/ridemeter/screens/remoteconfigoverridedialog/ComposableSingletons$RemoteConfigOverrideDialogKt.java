/*
 * Holds four composable lambdas, each rendering one localized string as a Text. They are built
 * once in static fields and handed out through getters. Three take a RowScope receiver, so they
 * fit text-button content slots; the fourth has no receiver and renders a field label. The
 * composer invokes each with a Composer and a $changed bit set. Each lambda checks whether it may
 * skip, records a trace span if tracing is on, then looks up its string resource and emits the
 * text.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import midanix.ridemeter.R;

public final class ComposableSingletons$RemoteConfigOverrideDialogKt {
    /**
     * Single holder instance; the lambdas are static, so every getter returns the same objects
     * whichever reference is used.
     */
    @NotNull
    public static final ComposableSingletons$RemoteConfigOverrideDialogKt INSTANCE = new ComposableSingletons$RemoteConfigOverrideDialogKt();

    // Label of the "clear all" text button.
    @NotNull
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_1070446243 = (Function3<RowScope, Composer, Integer, Unit>) (Function3) ComposableLambdaKt.composableLambdaInstance(
            -1070446243,
            false,
            new Function3() {
                // Entry point through the Function3 interface: casts the receiver and composer,
                // unboxes the Integer flags, delegates to the typed overload and returns Unit;
                // arguments of other types throw ClassCastException.
                @Override
                public Object invoke(Object arg0, Object arg1, Object arg2) {
                    invoke((RowScope) arg0, (Composer) arg1, ((Number) arg2).intValue());
                    return Unit.INSTANCE;
                }

                // Emits the label inside the row; $changed carries the caller's change bits so the
                // composer can decide whether this body must run again.
                public final void invoke(RowScope row, Composer $composer, int $changed) {
                    // Throws if the row receiver is null, before any composition work starts.
                    Intrinsics.checkNotNullParameter(row, "$this$TextButton");
                    // The first argument is false only when the bits under mask 17 equal exactly
                    // 16: $changed 16 gives false, while 17 or 0 give true. The composer weighs
                    // that together with the low bit to decide whether to run the body.
                    if ($composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                        if (ComposerKt.isTraceInProgress()) {
                            // Tracing runs only while a trace is recording; start and end sit
                            // under the same check, so a span opened here is closed on the same
                            // path.
                            ComposerKt.traceEventStart(-1070446243, $changed, -1, "midanix.ridemeter.screens.remoteconfigoverridedialog.ComposableSingletons$RemoteConfigOverrideDialogKt.lambda$-1070446243.<anonymous> (RemoteConfigOverrideDialog.kt:86)");
                        }
                        // The final mask 262142 has bits 1 through 17 set, so every argument after
                        // the text takes its default and the zeros and nulls passed here are
                        // ignored; the string is looked up again on each run of this body.
                        TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.clear_all_remote_config, $composer, 6), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    } else {
                        // Skipped: the composer keeps what this group emitted last time instead of
                        // calling Text again.
                        $composer.skipToGroupEnd();
                    }
                }
            }
    );

    // Label of the "true" text button.
    @NotNull
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_998527752 = (Function3<RowScope, Composer, Integer, Unit>) (Function3) ComposableLambdaKt.composableLambdaInstance(
            -998527752,
            false,
            new Function3() {
                @Override
                public Object invoke(Object arg0, Object arg1, Object arg2) {
                    invoke((RowScope) arg0, (Composer) arg1, ((Number) arg2).intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(RowScope row, Composer $composer, int $changed) {
                    Intrinsics.checkNotNullParameter(row, "$this$TextButton");
                    // Same skip test as the clear-all label, written as an early return.
                    if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                        $composer.skipToGroupEnd();
                        return;
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-998527752, $changed, -1, "midanix.ridemeter.screens.remoteconfigoverridedialog.ComposableSingletons$RemoteConfigOverrideDialogKt.lambda$-998527752.<anonymous> (RemoteConfigOverrideDialog.kt:204)");
                    }
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.boolean_true_label, $composer, 6), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
            }
    );

    // Label of the "false" text button.
    @NotNull
    private static Function3<RowScope, Composer, Integer, Unit> _lambda$_913716191 = (Function3<RowScope, Composer, Integer, Unit>) (Function3) ComposableLambdaKt.composableLambdaInstance(
            -913716191,
            false,
            new Function3() {
                @Override
                public Object invoke(Object arg0, Object arg1, Object arg2) {
                    invoke((RowScope) arg0, (Composer) arg1, ((Number) arg2).intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(RowScope row, Composer $composer, int $changed) {
                    Intrinsics.checkNotNullParameter(row, "$this$TextButton");
                    if (!$composer.shouldExecute(($changed & 17) != 16, $changed & 1)) {
                        $composer.skipToGroupEnd();
                        return;
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-913716191, $changed, -1, "midanix.ridemeter.screens.remoteconfigoverridedialog.ComposableSingletons$RemoteConfigOverrideDialogKt.lambda$-913716191.<anonymous> (RemoteConfigOverrideDialog.kt:212)");
                    }
                    // Mirrors the true label, with only the string resource changed.
                    TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.boolean_false_label, $composer, 6), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
            }
    );

    // Label of the override value field.
    @NotNull
    private static Function2<Composer, Integer, Unit> lambda$2020546263 = (Function2<Composer, Integer, Unit>) (Function2) ComposableLambdaKt.composableLambdaInstance(2020546263, false, new Function2() {
        // Function2 bridge: there is no receiver, so only the composer and the unboxed flags are
        // passed on.
        @Override
        public Object invoke(Object arg0, Object arg1) {
            invoke((Composer) arg0, ((Number) arg1).intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(Composer $composer, int $changed) {
            // With no receiver the mask shrinks to 3 and the skip value to 2: $changed 2 gives
            // false, and any other low two bits give true.
            if (!$composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                $composer.skipToGroupEnd();
                return;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2020546263, $changed, -1, "midanix.ridemeter.screens.remoteconfigoverridedialog.ComposableSingletons$RemoteConfigOverrideDialogKt.lambda$2020546263.<anonymous> (RemoteConfigOverrideDialog.kt:186)");
            }
            TextKt.Text_Nvy7gAk(StringResources_androidKt.stringResource(R.string.remote_config_override_value_label, $composer, 6), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    });

    /**
     * Returns the shared static instance rather than a new lambda, so callers passing it as slot
     * content give Compose the same object each time.
     */
    @NotNull
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1070446243$app_release() {
        return _lambda$_1070446243;
    }

    @NotNull
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_913716191$app_release() {
        return _lambda$_913716191;
    }

    @NotNull
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_998527752$app_release() {
        return _lambda$_998527752;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$2020546263$app_release() {
        return lambda$2020546263;
    }
}
