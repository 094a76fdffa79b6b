/*
 * No-argument function object whose invocation calls onBackClicked on the held view model.
 */
package midanix.ridemeter.screens.createscheduledride

internal class BackClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onBackClicked()
    }
}
