/*
 * Shows the fleet subscription warning dialog by getting its view model from the current store
 * owner. It then hands that view model to BaseView, along with the navigation controller, the
 * dismiss callback and the shared dialog body.
 */
package midanix.ridemeter.screens.fleetsubscriptionwarning

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import midanix.ridemeter.screens.base.BaseView

@Composable
fun FleetSubscriptionWarningDialog(onDismiss: () -> Unit, navController: NavController) {
   // A new factory is built on each recomposition, but viewModel only uses it when the store owner
   // has no instance yet.
   val factory = FleetSubscriptionWarningViewModel.Factory()
   // A null owner, or one without default creation extras, falls through to CreationExtras.Empty.
   val extras = (LocalViewModelStoreOwner.current.let{
                 if (it is HasDefaultViewModelProviderFactory) {
                  it.defaultViewModelCreationExtras
                 }
                 else {
                  CreationExtras.Empty
                 }
                })
   // The dismiss callback is passed as BaseView's back-navigation handler.
   BaseView(
      testTag = "fleet_subscription_warning_dialog",
      viewModel = viewModel<FleetSubscriptionWarningViewModel>(factory = factory, extras = extras),
      navController = navController,
      onNavigateBack = onDismiss,
      successContent = ComposableSingletonsFleetSubscriptionWarningDialog.dialogContent,
   )
}
