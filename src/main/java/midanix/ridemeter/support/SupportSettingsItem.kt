/*
 * Supplies the settings card for the support list and passes both dialog flags straight through,
 * so the card toggles the caller's state.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

@Composable
fun LazyItemScope.SupportSettingsItem(
    model: SupportViewModel,
    navHostController: NavHostController,
    showDialog: MutableState<Boolean>,
    showWaitTimeFeeDialog: MutableState<Boolean>,
    currentCurrency: String?,
    waitTimeRate: Double
) {
    // A null currency becomes an empty string, so SettingsCard never receives null.
    SettingsCard(
        model,
        navHostController,
        showDialog,
        showWaitTimeFeeDialog,
        currentCurrency ?: "",
        waitTimeRate
    )
}
