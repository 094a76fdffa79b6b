/*
 * Forwards a close-screen click to the view model's handler.
 */
package midanix.ridemeter.receipt

internal class CloseScreenClickAction(private val viewModel: SendReceiptViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onCloseScreenClicked()
    }
}
