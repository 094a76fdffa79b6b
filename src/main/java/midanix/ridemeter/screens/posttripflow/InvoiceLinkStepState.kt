/*
 * Holds what the invoice-link step displays: the total, the QR code and the share button.
 */
package midanix.ridemeter.screens.posttripflow

import android.graphics.Bitmap
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState

/**
 * Every field is nullable and defaults to null.
 */
data class InvoiceLinkStepState(
    val formattedTotal: String? = null,
    val qrCodeBitmap: Bitmap? = null,
    val qrCodeState: QrCodeState? = null,
    val sharePaymentLinkButton: ButtonState? = null,
)
