/*
 * Holds what the payment-complete step displays: the payment method, the fare name, the receipt
 * lines, the total and the action buttons.
 */
package midanix.ridemeter.screens.posttripflow

import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.receipt.FormattedReceiptLineItem
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptState

/**
 * Text fields default to empty, the list to empty, and the receipt and buttons to null. The
 * email-dialog flag defaults to false.
 */
data class PaymentCompleteStepState(
    val paymentMethodName: StringWrapper = StringWrapper.fromString(""),
    val tripFareName: String = "",
    val receiptLineItems: List<FormattedReceiptLineItem> = listOf(),
    val formattedTotal: String = "",
    val receiptState: ReceiptState? = null,
    val isEmailDialogVisible: Boolean = false,
    val sendReceiptToEmailButton: ButtonState? = null,
    val shareTripLinkButton: ButtonState? = null,
    val closeButton: ButtonState? = null,
)
