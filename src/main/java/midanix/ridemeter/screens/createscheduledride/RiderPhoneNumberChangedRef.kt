/*
 * Function object that passes the entered phone number string unchanged to the view model's
 * onRiderPhoneNumberChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RiderPhoneNumberChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (String) -> Unit {
    override operator fun invoke(phoneNumber: String) {
        receiver.onRiderPhoneNumberChanged(phoneNumber)
    }
}
