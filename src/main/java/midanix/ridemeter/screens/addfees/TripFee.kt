package midanix.ridemeter.screens.addfees

/**
 * Trip fee.
 *
 * @property id The fee identifier.
 * @property dollarAmount The fee amount in dollars.
 * @property memo The memo of the fee.
 * @property formattedAmount The amount formatted as a currency string.
 * @property isBeingAdded The flag to indicate that this fee is being added.
 * @property isBeingRemoved The flag to indicate that this fee is being removed.
 */
data class TripFee(
    val id: String,
    val memo: String,
    private val dollarAmount: Double,
    val formattedAmount: String = "",
    val isBeingAdded: Boolean = false,
    val isBeingRemoved: Boolean = false,
)
