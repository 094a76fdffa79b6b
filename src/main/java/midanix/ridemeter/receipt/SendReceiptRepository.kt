/*
 * Wraps an ApiService, kept in a private property named getReceiptService.
 */
package midanix.ridemeter.receipt

import midanix.ridemeter.api.ApiService

class SendReceiptRepository(
    private val getReceiptService: ApiService,
)
