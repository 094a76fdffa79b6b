/*
 * Keeps fixed composable lambdas as fields of one object, so each is built once and the same
 * instance is reused on every recomposition rather than recreated. Each non-empty lambda shows one
 * localized string via stringResource.
 */
package midanix.ridemeter.screens.ridingv2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsRidingScreenV2Kt {
    /**
     * Renders nothing when invoked.
     */
    internal val `lambda$_1608605117`:
        @Composable (() -> Unit) =
        @Composable {
        }

    /**
     * The RowScope receiver lets these labels fill slots typed RowScope.() -> Unit, such as
     * Material 3 button content.
     */
    internal val `lambda$1706955386`:
        @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.next))
        }

    internal val `lambda$2045242936`:
        @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.cancel))
        }

    internal val `lambda$_1266248243`:
        @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ok))
        }

    internal val `lambda$132705359`:
        @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.cancel))
        }

    /**
     * Has no receiver, so it fits plain composable slots, unlike the RowScope lambdas above.
     */
    internal val `lambda$_1890922220`:
        @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.select_time))
        }
}
