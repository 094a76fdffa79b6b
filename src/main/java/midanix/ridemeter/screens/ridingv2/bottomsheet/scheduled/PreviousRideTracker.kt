package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import kotlin.jvm.internal.Ref
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.ScheduledRide

// Refreshes the Fleet Engine trip once per newly seen in-progress ride, then remembers its id.
internal suspend fun trackPreviousRide(
    ride: ScheduledRide?,
    previousRideId: Ref.ObjectRef<String?>,
    model: ScheduledRidingSheetViewModel,
) {
    val newRideId = ride?.id
    if (newRideId != null && newRideId != previousRideId.element) {
        if (ride?.status == RideStatus.IN_PROGRESS) {
            model.scheduledRidingRepository.refreshFleetEngineTrip(newRideId)
        }
    }
    // Runs even for a null ride or one not in progress, so a ride first seen before IN_PROGRESS
    // never gets refreshed.
    previousRideId.element = newRideId
}
