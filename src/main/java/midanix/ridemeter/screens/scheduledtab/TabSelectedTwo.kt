/*
 * A function object that forwards its integer tab argument to the view model's onTabSelected.
 */
package midanix.ridemeter.screens.scheduledtab

private class TabSelectedTwo(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Unit> {
    override fun invoke(tab: kotlin.Int) {
        viewModel.onTabSelected(tab)
    }
}
