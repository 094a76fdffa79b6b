/*
 * Passes the raw text of the email field and the minimum-fare flag, fixed at construction, to the
 * view model's send, then closes the dialog.
 */
package midanix.ridemeter.receipt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class SendEmailReceiptAction(
    private val viewModel: SendReceiptViewModel,
    private val emailInputValue: MutableState<TextFieldValue>,
    private val isMinimumFareEnabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSendEmailReceipt(emailInputValue.value.text, isMinimumFareEnabled)
        viewModel.closeEmailInputDialog()
    }
}
