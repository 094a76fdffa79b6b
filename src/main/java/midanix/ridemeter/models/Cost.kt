/*
 * Groups a total cost with separate tax, fee and wait amounts.
 */
package midanix.ridemeter.models

data class Cost(
    val totalCost: Float,
    val taxCost: Float,
    val feesCost: List<FeeCost>,
    val waitCost: Float,
)
