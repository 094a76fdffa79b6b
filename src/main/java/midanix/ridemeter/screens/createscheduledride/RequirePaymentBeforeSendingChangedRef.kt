/*
 * Function object that forwards the received Boolean unchanged to the view model's
 * onRequirePaymentBeforeSendingChanged, doing nothing else.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RequirePaymentBeforeSendingChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        receiver.onRequirePaymentBeforeSendingChanged(value)
    }
}
