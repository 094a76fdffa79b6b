/*
 * Holds two composable lambdas as fields built once on this object, so callers reuse the same
 * instances rather than creating new ones on each recomposition. One picks a screen body from the
 * UI state, and the other draws a back-arrow icon.
 */
package midanix.ridemeter.screens.componentlibrary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsComponentLibraryScreenKt {
    internal val `lambda$_1703338053` =
        composableLambdaInstance(
            key = -1703338053,
            tracked = false,
        ) @Composable { state: ComponentLibraryUiState ->
            when (val component = state.selectedComponent) {
                // A null selection shows the whole library through the success content, and any
                // selected component shows only its example.
                null -> ComponentLibrarySuccessContent(state)
                else -> ComponentExampleContent(component)
            }
        } as Function3<ComponentLibraryUiState, Composer, Int, Unit>

    internal val `lambda$2045132745` =
        composableLambdaInstance(
            key = 2045132745,
            tracked = false,
        ) @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
        } as Function2<Composer, Int, Unit>
}
