package midanix.ridemeter.screens.scheduledtab

/**
 * Forwards a tab selection to the view model.
 */
private class TabSelectedOne(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Unit> {
    /**
     * Passes the tab index unchanged; no range check happens here.
     */
    override fun invoke(tab: kotlin.Int) {
        viewModel.onTabSelected(tab)
    }
}
