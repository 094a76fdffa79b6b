package midanix.ridemeter.common.composable

/**
 * What the Venmo QR code dialog shows: the driver's Venmo username and the amount to pay, in major
 * units of the trip currency.
 */
data class QrCodeParams(
    val username: String,
    val amount: Double,
)
