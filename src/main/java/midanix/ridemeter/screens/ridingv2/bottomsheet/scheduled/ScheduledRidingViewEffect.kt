/*
 * Models four effects on top of BaseViewEffect: calling, copying or texting a phone number, and
 * adding a ScheduledRide to a calendar.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.scheduled

import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.screens.base.BaseViewEffect

/**
 * Because the class is sealed, a when over it can cover all four cases without an else branch.
 */
sealed class ScheduledRidingViewEffect : BaseViewEffect() {
    data class CallPhoneNumber(val phoneNumber: String) : ScheduledRidingViewEffect()
    data class CopyPhoneNumber(val phoneNumber: String) : ScheduledRidingViewEffect()
    data class TextPhoneNumber(val phoneNumber: String) : ScheduledRidingViewEffect()
    data class AddToCalendar(val scheduledRide: ScheduledRide) : ScheduledRidingViewEffect()
}
