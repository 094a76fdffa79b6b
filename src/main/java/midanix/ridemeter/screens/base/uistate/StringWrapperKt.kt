package midanix.ridemeter.screens.base.uistate

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Resolves a StringWrapper to a String within a Composable scope.
 */
@Composable
fun StringWrapper.resolve(): String {
    // Reads resources through the context of the current composition.
    return resolve(LocalContext.current)
}
