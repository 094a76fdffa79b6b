/*
 * Holds fixed composable lambdas for dialog button labels, each showing one string resource as
 * Text in a button's RowScope content slot, so every reference reuses the same lambda instance
 * rather than building a new one on each recomposition.
 */
package midanix.ridemeter.common.settingdialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

// Shared button contents used by the setting dialogs.
object ComposableSingletonsSettingDialogKt {
    internal val textButtonOkLine143: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.ok))
    }

    internal val filledTonalSetLine214: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.set))
    }

    internal val textButtonCancelLine219: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Shows the same label as filledTonalSetLine214 but is a separate instance.
     */
    internal val filledTonalSetLine260: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.set))
    }

    internal val textButtonCancelLine265: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }

    internal val textButtonCancelLine336: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.cancel))
    }
}
