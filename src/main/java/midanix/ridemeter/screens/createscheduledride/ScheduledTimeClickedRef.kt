/*
 * No-argument function object whose invocation calls onScheduledTimeClicked on the held view
 * model.
 */
package midanix.ridemeter.screens.createscheduledride

internal class ScheduledTimeClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onScheduledTimeClicked()
    }
}
