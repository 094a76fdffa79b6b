/*
 * A no-argument function object that calls the view model's onTurnOnScheduledRidesClicked each
 * time it is invoked.
 */
package midanix.ridemeter.screens.scheduledtab

private class TurnOnRidesAction(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        viewModel.onTurnOnScheduledRidesClicked()
    }
}
