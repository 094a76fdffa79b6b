/*
 * An immutable snapshot of what the payment-method step displays. Every field has a default, so a
 * bare instance has no amounts, no buttons, a hidden dialog and an empty trip id until copy()
 * fills them in.
 */
package midanix.ridemeter.screens.posttripflow

import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

data class PaymentMethodStepState(
    val formattedSubtotal: String? = null,
    val formattedTipAmount: String? = null,
    val formattedTotal: String? = null,
    val isMeterPayDialogVisible: Boolean = false,
    val tripId: String = "",
    val cashPaymentButton: ButtonState? = null,
    val invoiceLinkPaymentButton: ButtonState? = null,
    val tapToPayPaymentButton: ButtonState? = null,
    val saveTripUnpaidButton: TextButtonState? = null,
)
