/*
 * Forwards a back press to the view model's onBackPressed handler.
 */
package midanix.ridemeter.receipt

internal class BackPressedAction(
    private val viewModel: SendReceiptViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onBackPressed()
    }
}
