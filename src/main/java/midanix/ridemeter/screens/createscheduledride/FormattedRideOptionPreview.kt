/*
 * Pairs an API ride option preview with an optional formatted receipt.
 */
package midanix.ridemeter.screens.createscheduledride

import midanix.ridemeter.api.ApiService

data class FormattedRideOptionPreview(
    val originalPreview: ApiService.RideOptionPreview,
    val formattedReceipt: FormattedReceiptInfo?
)
