/*
 * Holds two composable lambdas for the riding screen: a settings icon and a search icon, each
 * described by its own string resource. Because they are stored once in an object, every use
 * shares the same lambda instance.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

object `ComposableSingletons$RidingScreenKt` {

    // Icon of the settings button
    internal val `lambda$150597658`: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
    }

    // Icon of the search button
    internal val `lambda$-297362881`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search))
    }
}
