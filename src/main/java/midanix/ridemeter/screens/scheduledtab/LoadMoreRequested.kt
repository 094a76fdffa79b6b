/*
 * A function object that passes a page number through to the view model's onLoadMoreRequested.
 */
package midanix.ridemeter.screens.scheduledtab

private class LoadMoreRequested(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Unit> {
    override fun invoke(page: kotlin.Int) {
        viewModel.onLoadMoreRequested(page)
    }
}
