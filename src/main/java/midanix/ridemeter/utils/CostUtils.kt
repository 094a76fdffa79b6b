/*
 * Prices a trip from its fare settings. The ride charge is a surged base plus safe-ride fee,
 * surged distance and surged time, optionally raised to a surged minimum. Taxable fees are then
 * added, tax is taken on that subtotal, and non-taxable fees and the tax are added last. The other
 * helpers convert distance and elapsed time for getCost.
 */
package midanix.ridemeter.utils

import midanix.ridemeter.models.Cost
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeCost
import midanix.ridemeter.models.Trip

object CostUtils {
    @JvmStatic
    fun getCost(trip: Trip, isMinimumFareEnabled: Boolean): Cost {
        // Throws NullPointerException when the trip has no fare info.
        val fareInfo = trip.fareInfo!!
        var totalCost = fareInfo.surge * (fareInfo.base + fareInfo.safeRideFee) +
            getDistanceCost(fareInfo, trip.meters) +
            getTimeCost(fareInfo, trip.startDate, trip.endDate)

        if (isMinimumFareEnabled) {
            // The floor applies before any fees, so fees always land on top of it; e.g. surge 1.5
            // and minimumFare 8 lift the ride charge to at least 12.
            totalCost = totalCost.coerceAtLeast(fareInfo.surge * fareInfo.minimumFare)
        }
        val fees = trip.fees
        val feeArrayList = mutableListOf<FeeCost>()
        val taxableFees = fees?.filter { it.taxable }
        taxableFees?.forEach { fee ->
            val feeWithCost = FeeCost(fee.memo, fee.price, fee.id)
            feeArrayList.add(feeWithCost)
            totalCost += fee.price
        }
        // get tax
        val taxCost = (fareInfo.taxRate * totalCost / 100)
        val nonTaxableFees = fees?.filter { !it.taxable }
        nonTaxableFees?.forEach {
            val feeWithCost = FeeCost(it.memo, it.price, it.id)
            feeArrayList.add(feeWithCost)
            totalCost += it.price
        }
        totalCost += taxCost
        // The last Cost argument is always 0f here.
        return Cost(totalCost, taxCost, feeArrayList, 0f)
    }

    @JvmStatic
    fun getTimeCost(fare: Fare, startMillis: Long, endMillis: Long): Float {
        val minutes = millisToMinutes(endMillis - startMillis)
        return fare.surge * fare.minuteRate * minutes
    }

    @JvmStatic
    fun getDistanceCost(fare: Fare, meters: Float): Float {
        val distance = metersToMilesOrKiloMeters(meters, fare.metric)
        return fare.surge * fare.distanceRate * distance
    }

    private fun millisToMinutes(millis: Long): Float {
        return millis / 60F
    }

    @JvmStatic
    fun getSeconds(startMillis: Long, endMillis: Long): Int {
        return (endMillis - startMillis).toInt()
    }

    @JvmStatic
    fun metersToMilesOrKiloMeters(meters: Float, metric: Boolean): Float {
        // The first rate converts meters to kilometers and the second to miles; e.g. 1609 meters
        // gives about 1.0 mile.
        val conversionRate = if (metric) 0.001F else 0.00062137F
        return (meters * conversionRate)
    }
}
