/*
 * Uses the UI state's isDarkTheme choice when set, and falls back to the system dark-mode setting
 * when it is null.
 */
package midanix.ridemeter.screens.base.helper

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import midanix.ridemeter.screens.base.uistate.BaseUiState

@Composable
fun <T : BaseUiState> resolveDarkTheme(uiState: T): Boolean {
    return uiState.isDarkTheme ?: isSystemInDarkTheme()
}
