/*
 * Groups a receipt's title, line items and formatted total label and amount for display.
 */
package midanix.ridemeter.screens.createscheduledride

import midanix.ridemeter.screens.base.uistate.LineItemUiModel

data class FormattedReceiptInfo(
    val title: String,
    val lineItems: List<LineItemUiModel>,
    val totalName: String,
    val totalFormattedAmount: String
)
