/*
 * Kotlinx-serializable wrapper whose only field is a QR code URL string.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
class TripRequestQrCodeRoute(
    val qrCodeUrl: String,
)
