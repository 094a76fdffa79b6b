/*
 * Bundles a finished ride's distance, duration, recorded path and waiting totals with its trip
 * cost, which it exposes both as formatted text and as a float in major currency units.
 */
package midanix.ridemeter.screens.ridingv2

import com.google.android.gms.maps.model.LatLng
import midanix.ridemeter.common.currency.TripCostCurrencyAmount

/**
 * Holds ride data including cost and statistics
 */
class RideData(
    private val tripCost: TripCostCurrencyAmount,
    val distanceMeters: Float,
    val timeMs: Long,
    val locationsList: List<LatLng>,
    val totalWaitTimeMs: Long,
    val totalWaitCostMinorUnits: Long
) {
    val totalCost: String
        get() = tripCost.format()

    val totalCostAmount: Float
        get() = tripCost.toMajorUnits().toFloat()
}
