package midanix.ridemeter.screens.ridingv2

import kotlinx.coroutines.flow.StateFlow
import midanix.ridemeter.models.FeeLineItem

/**
 * Interface for repositories that support mid-ride fees
 */
interface MidRideFeeRepository {
    /**
     * Get the list of mid-ride fees
     */
    val midRideFees: StateFlow<List<FeeLineItem>>

    /**
     * Add a mid-ride fee
     */
    fun addMidRideFee(memo: String, price: Float)

    /**
     * Remove a mid-ride fee by ID
     */
    fun removeMidRideFee(feeId: String)
}
