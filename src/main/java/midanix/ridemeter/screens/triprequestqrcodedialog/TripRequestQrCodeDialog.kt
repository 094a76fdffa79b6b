/*
 * Shows the trip-request QR dialog for a location and fare by giving BaseView a keyed view model,
 * the shared QR content, and onDismiss for back navigation.
 */
package midanix.ridemeter.screens.triprequestqrcodedialog

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Location
import midanix.ridemeter.screens.base.BaseView

@Composable
public fun TripRequestQrCodeDialog(
    navController: NavController,
    location: Location,
    fare: Fare,
    onDismiss: Function0<Unit>,
) {
  // Keying on latitude, longitude and fare id gives each pair its own view model, because the
  // factory's arguments only apply when an instance is created.
  val viewModel: TripRequestQrCodeDialogViewModel = viewModel(
      key = location.lat.toString() + "," + location.lon.toString() + "," + fare.id,
      factory = TripRequestQrCodeDialogViewModel.Factory(location, fare))
  BaseView(testTag="trip_request_qr_code_dialog",navController=navController,viewModel=viewModel,
      onNavigateBack=onDismiss,successContent=ComposableSingletonsTripRequestQrCodeDialogKt.qrCodeContent)
}
