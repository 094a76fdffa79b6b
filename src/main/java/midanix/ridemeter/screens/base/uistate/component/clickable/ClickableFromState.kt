/*
 * Turns a ClickableState into a tagged, possibly clickable wrapper around the caller's content. A
 * click first sends the optional analytics event, then runs onClick and onClickWithContext with
 * the current Context. Clickable states that set useBouncyTappable go through BouncyTappable, and
 * the rest get a plain clickable modifier or only a test tag.
 */
package midanix.ridemeter.screens.base.uistate.component.clickable

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import org.json.JSONObject
import midanix.ridemeter.common.composable.BouncyTappable
import midanix.ridemeter.repository.AnalyticsRepository

/**
 * Wraps any composable [content] with clickable behavior derived from [clickableState].
 *
 * Returns nothing — if [ClickableState.isVisible] is false, [content] is not called.
 *
 * Analytics:
 * - If [ClickableState.analyticsEventName] is set, fires it on click (errors swallowed).
 */
@Composable
fun ClickableFromState(
    clickableState: ClickableState,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    val state = clickableState
    val context = LocalContext.current

    // Returning before any modifier is built means a hidden state emits no content and no test
    // tag.
    if (!state.isVisible) return

    val effectiveOnClick = state.onClick
    val effectiveOnClickWithContext = state.onClickWithContext
    // An enabled state that has no callback still counts as not clickable, so neither branch
    // attaches click handling.
    val clickEnabled = state.isEnabled && (effectiveOnClick != null || effectiveOnClickWithContext != null)

    val handleClick: () -> Unit = {
        state.analyticsEventName?.let { eventName ->
            try {
                val properties = JSONObject().apply {
                    put("source", state.testTag)
                    // Extra properties are put after source, so a key named source in
                    // analyticsProperties replaces the test tag.
                    state.analyticsProperties.forEach { (key, value) -> put(key, value) }
                }
                AnalyticsRepository.getInstance().track(eventName, properties)
            } catch (e: Exception) {
                // Analytics errors are swallowed
            }
        }
        state.onClick?.invoke()
        state.onClickWithContext?.invoke(context)
    }

    if (clickEnabled && state.useBouncyTappable) {
        BouncyTappable(
            modifier = modifier.testTag(state.testTag),
            onClick = handleClick,
        ) {
            // BouncyTappable already carries the tag and the click, so the content gets a bare
            // Modifier instead of the caller's.
            content(Modifier)
        }
    } else {
        val clickModifier = if (clickEnabled) {
            modifier
                .testTag(state.testTag)
                .clickable { handleClick() }
        } else {
            modifier.testTag(state.testTag)
        }
        content(clickModifier)
    }
}
