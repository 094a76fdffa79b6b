/*
 * Models which dialog the trip options screen shows: dialogs with no data are singleton data
 * objects, while dialogs needing data carry it as constructor properties.
 */
package midanix.ridemeter.screens.tripoptions

import midanix.ridemeter.common.composable.QrCodeParams

sealed class TripOptionsDialog {
    data object PaymentOptionsDialog : TripOptionsDialog()

    data object EmailInputDialog : TripOptionsDialog()

    data object AdsExplanationDialog : TripOptionsDialog()

    data object CreditCardFeeAlertDialog : TripOptionsDialog()

    /**
     * These are plain classes, not data classes, so two instances with equal fields compare
     * unequal.
     */
    class VenmoQrCodeDialog(
        val params: QrCodeParams,
    ) : TripOptionsDialog()

    class MeterPayDialog(
        val totalCost: Long,
    ) : TripOptionsDialog()

    /**
     * Holds the discount dialog's whole state, including entered texts, loading and validation
     * flags, and a nullable existingDiscountId and validationErrorMessageRes.
     */
    class DiscountDialog(
        val type: String,
        val percentageText: String,
        val fixedText: String,
        val currentTotal: Float,
        val isLoading: Boolean,
        val existingDiscountId: String?,
        val reason: String,
        val hasValidationError: Boolean,
        val validationErrorMessageRes: Int?,
        val isConfirmEnabled: Boolean,
    ) : TripOptionsDialog()
}
