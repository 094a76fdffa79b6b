/*
 * Describes a UI component's test tag, click handlers and visibility, and derives
 * analytics-wrapped versions of its handlers. Each wrapped getter returns null when the matching
 * handler is null. Otherwise it returns a lambda that first tracks an event named from the testTag
 * and then calls the original handler. Tracking errors are caught and dropped, so the handler
 * still runs.
 */
package midanix.ridemeter.screens.base.uistate.component

import android.content.Context
import midanix.ridemeter.repository.AnalyticsRepository

interface ComponentUiState {
    val testTag: String
    val onClick: (() -> Unit)?
    val onClickWithContext: ((Context) -> Unit)? get() = null
    val onLongClick: (() -> Unit)? get() = null
    val isVisible: Boolean get() = true
    val useBouncyTappable: Boolean get() = false

    /**
     * The getter builds a new lambda on every read, so two reads are not the same object.
     */
    val onClickWithAnalytics: (() -> Unit)?
        get() = onClick?.let { originalOnClick ->
            {
                try {
                    // For testTag "save_button", the tracked event is "save_button:clicked".
                    AnalyticsRepository.getInstance().track("${this.testTag}:clicked")
                } catch (_: Exception) {
                }
                originalOnClick()
            }
        }

    val onLongClickWithAnalytics: (() -> Unit)?
        get() = onLongClick?.let { originalOnLongClick ->
            {
                try {
                    AnalyticsRepository.getInstance().track("${this.testTag}:long_clicked")
                } catch (_: Exception) {
                }
                originalOnLongClick()
            }
        }

    val onClickWithContextAndAnalytics: ((Context) -> Unit)?
        get() = onClickWithContext?.let { originalOnClickWithContext ->
            { context ->
                try {
                    AnalyticsRepository.getInstance().track("${this.testTag}:clicked")
                } catch (_: Exception) {
                }
                originalOnClickWithContext(context)
            }
        }
}
