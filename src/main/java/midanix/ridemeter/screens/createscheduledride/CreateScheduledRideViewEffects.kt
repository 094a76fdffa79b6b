/*
 * One-off effects of the scheduled-ride screen; being sealed, a when over them can be exhaustive
 * without an else branch.
 */
package midanix.ridemeter.screens.createscheduledride

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class CreateScheduledRideViewEffects : BaseViewEffect() {
    data object ShowDateTimePicker : CreateScheduledRideViewEffects()
    
    data class EstimateCompleted(
        val estimateId: String
    ) : CreateScheduledRideViewEffects()
    
    data class ScheduledRideCreated(
        val rideId: String
    ) : CreateScheduledRideViewEffects()
}
