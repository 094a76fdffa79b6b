package midanix.ridemeter.screens.base.uistate.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import midanix.ridemeter.common.composable.BouncyTappable

@Composable
fun ComponentFromState(
    componentState: ComponentUiState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (modifier: Modifier, onClick: (() -> Unit)?, onLongClick: (() -> Unit)?, enableBouncy: Boolean) -> Unit
) {
    val context = LocalContext.current

    if (!componentState.isVisible) return

    // Remembered per state and context, so the same lambda survives recomposition. When both
    // handlers are set, the context handler wins and the plain onClick is ignored.
    val onClickWithContextAndAnalytics: () -> Unit = remember(componentState, context) {
        {
            if (componentState.onClickWithContext != null) {
                componentState.onClickWithContextAndAnalytics?.invoke(context)
            } else if (componentState.onClick != null) {
                componentState.onClickWithAnalytics?.invoke()
            }
        }
    }

    val onLongClickWithAnalytics = componentState.onLongClickWithAnalytics

    val hasClick = componentState.onClick != null || componentState.onClickWithContext != null
    val hasLongClick = componentState.onLongClick != null

    if ((hasClick || hasLongClick) && componentState.useBouncyTappable) {
        BouncyTappable(
            modifier = modifier,
            onClick = if (hasClick && enabled) onClickWithContextAndAnalytics else {
                // BouncyTappable needs a click handler, so a disabled component, or one with only a
                // long press, gets a remembered no-op.
                remember { {} }
            },
            onLongPress = onLongClickWithAnalytics?.takeIf { enabled }
        ) {
            // Passing null handlers tells content not to attach its own clicks, so a tap is not
            // handled twice. The wrapper carries the caller's modifier (a row's weight), so content
            // gets a bare Modifier.
            content(
                Modifier,
                null, // Clicks are handled by BouncyTappable
                null, // Long clicks are handled by BouncyTappable
                true
            )
        }
    } else {
        // Without bouncy handling, content attaches the handlers itself; null means not clickable.
        content(
            modifier,
            if (hasClick) onClickWithContextAndAnalytics else null,
            onLongClickWithAnalytics,
            false
        )
    }
}
