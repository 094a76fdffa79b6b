/*
 * Draws a FabState as a Material 3 floating action button. A hidden state draws nothing, and a
 * disabled state is shown at 38% opacity and ignores taps. A tap goes to the state's handler, and
 * the context-taking handler receives the current Android Context.
 */
package midanix.ridemeter.screens.base.uistate.component.fab

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import midanix.ridemeter.screens.base.uistate.resolve

@Composable
fun FabFromState(
    fabState: FabState,
    modifier: Modifier = Modifier
) {
    // Returning early emits nothing, so a hidden FAB takes no layout space.
    if (!fabState.isVisible) return

    // Read during composition so the click lambda can pass it to the context-taking handler.
    val context = LocalContext.current

    FloatingActionButton(
        onClick = {
            when {
                // A disabled FAB does nothing. The context-taking handler wins when both are set.
                // With neither set, a tap does nothing.
                !fabState.isEnabled -> Unit
                fabState.onClickWithContextAndAnalytics != null -> fabState.onClickWithContextAndAnalytics?.invoke(context)
                fabState.onClickWithAnalytics != null -> fabState.onClickWithAnalytics?.invoke()
            }
        },
        modifier = modifier.alpha(if (fabState.isEnabled) 1f else 0.38f).testTag(fabState.testTag)
    ) {
        // The description is resolved to text only when the state has one; otherwise it is null.
        Icon(
            imageVector = fabState.icon,
            contentDescription = fabState.contentDescription?.resolve()
        )
    }
}
