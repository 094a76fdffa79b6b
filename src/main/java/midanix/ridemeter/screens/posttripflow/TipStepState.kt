package midanix.ridemeter.screens.posttripflow

import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.receipt.FormattedReceiptLineItem
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptState

/**
 * State data class for TipStep
 * Contains all displayable information including receipt line items
 */
data class TipStepState(
    val receiptLineItems: List<FormattedReceiptLineItem> = emptyList(),
    val formattedTotal: String? = null,
    val receiptState: ReceiptState? = null,
    val discountDialogState: DiscountDialogState? = null,
    val manageFeesButton: ButtonState? = null,
    val manageDiscountsButton: ButtonState? = null,
    val continueToPaymentButton: ButtonState? = null
)
