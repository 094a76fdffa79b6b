/*
 * Converts a trip's raw receipt line items into name and amount pairs, with each amount formatted
 * in the trip's fare currency.
 */
package midanix.ridemeter.screens.base.uistate.component.receipt

import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.ReceiptLineItem

object ReceiptUtils {
    fun formatReceiptLineItems(trip: Trip, lineItems: List<ReceiptLineItem>): List<FormattedReceiptLineItem> {
        // Without fare info or a currency code the whole result is an empty list.
        val currencyCode = trip.fareInfo?.currencyCode ?: return emptyList()
        return lineItems.map {
            FormattedReceiptLineItem(it.name, CurrencyAmount(it.unitAmount, currencyCode).format())
        }
    }
}
