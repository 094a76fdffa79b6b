/*
 * Display state for the cash payment step, built from preformatted strings plus optional field and
 * button states.
 */
package midanix.ridemeter.screens.posttripflow

import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * Every property has a default: the strings start empty, while the total, field and button start
 * null.
 */
data class CashStepState(
    val formattedTotal: String? = null,
    val formattedCashAmount: String = "",
    val formattedChangeAmount: String = "",
    val isChangeNegative: Boolean = false,
    val cashAmountField: TextFieldState? = null,
    val confirmCashPaymentButton: ButtonState? = null
)
