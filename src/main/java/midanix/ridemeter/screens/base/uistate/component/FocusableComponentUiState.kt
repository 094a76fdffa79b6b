/*
 * Adds a focus-change handler and a wrapper around it that tracks only gaining focus, not losing
 * it. The wrapper then passes the flag on to the original handler.
 */
package midanix.ridemeter.screens.base.uistate.component

import midanix.ridemeter.repository.AnalyticsRepository

interface FocusableComponentUiState : ComponentUiState {
    val onFocusChanged: ((Boolean) -> Unit)?

    val onFocusChangedWithAnalytics: ((Boolean) -> Unit)?
        get() {
            val originalOnFocusChanged = onFocusChanged
            // Unlike the click wrappers, this is never null, so gaining focus is tracked even
            // without onFocusChanged.
            return { isFocused ->
                if (isFocused) {
                    try {
                        AnalyticsRepository.getInstance().track("${this.testTag}:focused")
                    } catch (_: Exception) {
                    }
                }
                originalOnFocusChanged?.invoke(isFocused)
            }
        }
}
