/*
 * Keeps three composable lambdas as single shared instances, each of which only shows a text label
 * from string resources. One takes no receiver, and two take a RowScope so they fit row-shaped
 * content slots.
 */
package midanix.ridemeter.screens.createfleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCreateFleetScreen {
    internal val `lambda$_825872602` =
        composableLambdaInstance(
            key = -825872602,
            tracked = false,
        ) @Composable {
            Text(stringResource(R.string.join_fleet))
        } as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter is ignored and exists only to match a row content type. The label is
     * the same join_fleet string as the previous field.
     */
    internal val `lambda$_1625305746` =
        composableLambdaInstance(
            key = -1625305746,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(stringResource(R.string.join_fleet))
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$756027026` =
        composableLambdaInstance(
            key = 756027026,
            tracked = false,
        ) @Composable { _: RowScope ->
            Text(stringResource(R.string.create_fleet))
        } as Function3<RowScope, Composer, Int, Unit>
}
