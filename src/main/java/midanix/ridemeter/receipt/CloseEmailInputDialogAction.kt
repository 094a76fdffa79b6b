/*
 * Asks the view model to close the email input dialog.
 */
package midanix.ridemeter.receipt

internal class CloseEmailInputDialogAction(
    private val viewModel: SendReceiptViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeEmailInputDialog()
    }
}
