package midanix.ridemeter.screens.ridingv2

import com.google.android.libraries.navigation.ArrivalEvent
import com.google.android.libraries.navigation.Navigator
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewModel

/**
 * Observer of waypoint arrival events from the navigation SDK.
 */
internal class WaypointArrivalListener(private val sdkNavigationViewModel: SdkNavigationViewModel) : Navigator.ArrivalListener {
    /**
     * Called when a waypoint has been reached; forwards the event to the view model.
     */
    override fun onArrival(arrivalEvent: ArrivalEvent) {
        // Every arrival event is passed on unchanged, with no filtering here; the view model
        // decides what each arrival means.
        sdkNavigationViewModel.onWaypointArrival(arrivalEvent)
    }
}
