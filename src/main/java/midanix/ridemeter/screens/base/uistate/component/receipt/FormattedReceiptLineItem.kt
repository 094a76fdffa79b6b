/*
 * Pairs a line item's label with its amount, already formatted as display text.
 */
package midanix.ridemeter.screens.base.uistate.component.receipt

data class FormattedReceiptLineItem(
    val name: String,
    val formattedAmount: String,
)
