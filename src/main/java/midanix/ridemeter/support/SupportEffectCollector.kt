/*
 * Handles one-off effects from SupportViewModel by turning them into navigation, with a short
 * toast first for the pro-only case. Each effect is acted on as soon as it is emitted. It must
 * therefore be collected while the context and navHostController are still valid.
 */
package midanix.ridemeter.support

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.ApplicationLanguagePickerScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R

internal class SupportEffectCollector(
    private val context: Context,
    private val navHostController: NavHostController
) : FlowCollector<SupportViewModel.ViewEffect> {
    override suspend fun emit(value: SupportViewModel.ViewEffect) {
        when (value) {
            is SupportViewModel.ViewEffect.NavigateToSubscribePro -> {
                // The toast tells the user why they land on the subscription screen next.
                Toast.makeText(
                    context,
                    R.string.upgrade_meter_pro_to_enjoy_this_feature,
                    Toast.LENGTH_SHORT
                ).show()
                navHostController.navigate(ManageSubscriptionScreenRoute)
            }
            SupportViewModel.ViewEffect.NavigateToLanguagePicker -> {
                navHostController.navigate(ApplicationLanguagePickerScreenRoute)
            }
        }
    }
}
