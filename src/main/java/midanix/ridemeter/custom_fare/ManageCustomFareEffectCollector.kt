/*
 * Turns each one-shot effect from ManageCustomFaresViewModel into a navigation call or a toast,
 * acting as the collector of that view model's effect flow. Effects are handled one at a time as
 * they are emitted. Each branch either navigates through the shared NavHostController or shows a
 * toast with the held Context. The fleet flag and the view model are used only when adding a new
 * fare.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.EditCustomFareFragmentRouteWithFleetId
import midanix.ridemeter.EditCustomFareScreenRoute
import midanix.ridemeter.ManageFeesScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.models.createNewFare

internal class ManageCustomFareEffectCollector(
    private val navHostController: NavHostController,
    private val context: Context,
    private val isFleetFare: Boolean,
    private val viewModel: ManageCustomFaresViewModel
) : FlowCollector<ManageCustomFaresViewModel.ViewEffects> {
    override suspend fun emit(value: ManageCustomFaresViewModel.ViewEffects) {
        when (value) {
            is ManageCustomFaresViewModel.ViewEffects.ShowEditCustomFareScreen -> {
                navHostController.navigate(EditCustomFareScreenRoute(value.fare))
            }

            ManageCustomFaresViewModel.ViewEffects.NavigateToManageCustomFeesScreen -> {
                navHostController.navigate(ManageFeesScreenRoute)
            }

            ManageCustomFaresViewModel.ViewEffects.NavigateToManageSubscriptionScreen -> {
                // The toast and the navigation run in the same emit call, so the message is queued
                // just before the subscription screen opens.
                Toast.makeText(context, R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
                navHostController.navigate(ManageSubscriptionScreenRoute)
            }

            ManageCustomFaresViewModel.ViewEffects.ShowNetworkToast -> {
                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
            }

            ManageCustomFaresViewModel.ViewEffects.AddCustomFareScreen -> {
                // A new fare is built from the Context on every add. The fleet id is passed only
                // when isFleetFare is true, so a non-fleet screen always sends null, even if the
                // view model has a fleet id.
                navHostController.navigate(
                    // If we are selecting a fleet fare, we want to add a fleet fare.
                    EditCustomFareFragmentRouteWithFleetId(
                        createNewFare(context),
                        if (isFleetFare) viewModel.getFleetId() else null
                    )
                )
            }
        }
    }
}
