/*
 * Function object that forwards each Boolean it receives unchanged to the view model's
 * onPhoneValidationChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class PhoneValidationChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        receiver.onPhoneValidationChanged(value)
    }
}
