package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.uistate.component.stopslist.StopsListState

/**
 * State for the estimate ride dialog: ride services, fares, scheduled time and stops.
 */
data class EstimateRideDialog(
    val rideServices: List<RideService>,
    val selectedRideService: RideService?,
    val selectedFare: Fare?,
    val scheduledTime: String?,
    val stopsListState: StopsListState?,
    val isLoading: Boolean,
    val isEstimateEnabled: Boolean,
    val onSelectRideServiceClicked: (RideService) -> Unit,
    val onSelectFareClicked: (Fare) -> Unit,
    val onScheduledTimeClicked: () -> Unit,
    val onScheduledTimeCleared: () -> Unit,
    val onEstimateClicked: () -> Unit,
    val onDismiss: () -> Unit
)
