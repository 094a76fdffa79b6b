/*
 * Two-argument function object that passes a stop index and its chosen LocationInfo, in that
 * order, to onStopLocationSelected.
 */
package midanix.ridemeter.screens.createscheduledride

internal class StopLocationSelectedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Int, LocationInfo) -> Unit {
    override operator fun invoke(index: Int, location: LocationInfo) {
        receiver.onStopLocationSelected(index, location)
    }
}
