/*
 * Holds two composable lambdas for the riding bottom sheet: the resume label runs in a RowScope,
 * so it can sit in a row-shaped content slot, and the close icon carries the end-ride string as
 * its accessibility description.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

object ComposableSingletonsRidingBottomSheetV2Kt {

    // Label of the resume button
    internal val `lambda$-725131249`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resume_ride))
    }

    // Icon of the end ride button
    internal val `lambda$-2118332078`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.end_ride))
    }
}
