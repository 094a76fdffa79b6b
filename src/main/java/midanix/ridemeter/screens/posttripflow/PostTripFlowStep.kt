/*
 * Lists the post-trip flow stages; ordinals follow declaration order.
 */
package midanix.ridemeter.screens.posttripflow

enum class PostTripFlowStep {
    UPLOADING_TRIP,
    TIP,
    PAYMENT_METHOD,
    CASH,
    INVOICE_LINK,
    PAYMENT_COMPLETE,
}
