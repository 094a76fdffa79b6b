/*
 * Pairs a fee memo with its amount; formattedAmount is not computed from dollarAmount.
 */
package midanix.ridemeter.screens.addfees

data class QuickFee(
    val memo: String,
    val dollarAmount: Double,
    val formattedAmount: String = "",
)
