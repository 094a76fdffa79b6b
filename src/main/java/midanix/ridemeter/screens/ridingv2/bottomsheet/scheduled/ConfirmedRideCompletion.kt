/*
 * Suspends while the model completes its ride, passing true to completeRide.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

internal suspend fun completeConfirmedRide(model: ScheduledRidingSheetViewModel) {
    model.completeRide(true)
}
