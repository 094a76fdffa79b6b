/*
 * Clears the tip through the view model and ignores the selection flag.
 */
package midanix.ridemeter.receipt

internal class ClearTipAction(
    private val viewModel: SendReceiptViewModel,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        viewModel.onClearTipClicked()
    }
}
