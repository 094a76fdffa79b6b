package midanix.ridemeter.deprecated.oldmeterridescreen

import kotlin.math.floor
import kotlin.math.min
import midanix.ridemeter.models.Cost
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeCost
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval

object CostUtils {

    fun getCost(trip: Trip, isMinimumFareEnabled: Boolean, currentWaitTimeInterval: WaitInterval?): Cost {
        // Throws if the trip has no fare info, so callers must only price trips that carry a fare.
        val fareInfo = trip.fareInfo!!
        val waitIntervals = trip.trip_wait_intervals ?: emptyList()
        val waitTimeCost = getWaitTimeCost(waitIntervals, fareInfo.surge, currentWaitTimeInterval, fareInfo.currencyCode ?: "USD")

        // While a wait is in progress, driving time stops at the wait's start, so the running wait
        // is billed only at the wait rate and not also as time.
        val endDate = currentWaitTimeInterval?.start_time_seconds?.toLong() ?: trip.endDate

        var totalCost = (fareInfo.base + fareInfo.safeRideFee) * fareInfo.surge
        totalCost += getDistanceCost(fareInfo, trip.meters)
        totalCost += getTimeCost(fareInfo, trip.startDate, endDate, trip.trip_wait_intervals ?: emptyList())
        totalCost += waitTimeCost

        totalCost = if (isMinimumFareEnabled) {
            // The minimum fare is scaled by surge and applied before fees and tax, so fees and tax
            // are always added on top of it.
            totalCost.coerceAtLeast(fareInfo.minimumFare * fareInfo.surge)
        } else {
            totalCost
        }

        val tripFees = trip.fees
        val feeCosts = ArrayList<FeeCost>()
        tripFees?.filter { it.taxable }?.forEach {
            feeCosts.add(FeeCost(it.memo, it.price, it.id))
            totalCost += it.price
        }
        // Tax is taken after taxable fees are added but before non-taxable ones, so moving this
        // line changes the tax. Example: subtotal 10 plus taxable fee 2 at taxRate 8 gives tax
        // 0.96.
        val taxAmount = (totalCost * fareInfo.taxRate) / 100
        tripFees?.filter { !it.taxable }?.forEach {
            feeCosts.add(FeeCost(it.memo, it.price, it.id))
            totalCost += it.price
        }
        totalCost += taxAmount
        return Cost(totalCost, taxAmount, feeCosts, waitTimeCost)
    }

    fun getWaitTimeCost(waitIntervals: List<WaitInterval>, surgeMultiplier: Float, currentWaitTimeInterval: WaitInterval?, currencyCode: String): Float {
        var totalCost = 0f
        waitIntervals.forEach {
            // Seconds become fractional minutes with no rounding, e.g. 90 s is 1.5 min.
            val timeDiffInMinutes = timeInSecondsToMinutes((it.end_time_seconds - it.start_time_seconds).toLong())
            totalCost += (timeDiffInMinutes * it.wait_cost_per_minute * surgeMultiplier).toFloat()
        }
        if (currentWaitTimeInterval != null) {
            // The open wait is priced up to the current epoch second, so the result grows with
            // each call.
            val now = System.currentTimeMillis() / 1000
            val timeDiffInMinutes = timeInSecondsToMinutes(now - currentWaitTimeInterval.start_time_seconds)
            totalCost += (timeDiffInMinutes * currentWaitTimeInterval.wait_cost_per_minute * surgeMultiplier).toFloat()
        }
        return totalCost
    }

    fun getTimeCost(fare: Fare, startSeconds: Long, endSeconds: Long, waitIntervals: List<WaitInterval>): Float {
        var diffInSeconds = endSeconds - startSeconds
        waitIntervals.forEach {
            // Finished waits are taken out of driving time so they are billed only at their wait
            // rate.
            diffInSeconds -= (it.end_time_seconds - it.start_time_seconds).toLong()
        }
        val timeDiffInMinutes = timeInSecondsToMinutes(diffInSeconds)
        return fare.surge * fare.minuteRate * timeDiffInMinutes
    }

    fun getDistanceCost(fare: Fare, meters: Float): Float {
        val rawDistance = metersToMilesOrKiloMeters(meters, fare.metric)
        val rounding = fare.distanceRounding
        val roundedDistance = if (rounding != null && rounding.toFloat() > 0f) {
            // Distance is rounded down to a multiple of the rounding step: 2.37 with step 0.25
            // gives 2.25. A null or non-positive step leaves it raw.
            floor(rawDistance / rounding.toFloat()) * rounding.toFloat()
        } else {
            rawDistance
        }

        return calculateDistanceCost(fare, roundedDistance)
    }

    /**
     * Calculate distance cost using tiered pricing if available, otherwise use linear pricing.
     * - Distance up to the first tier's threshold is charged at the base distanceRate
     * - Distance beyond a tier's threshold is charged at that tier's rate
     * - The total is multiplied by the surge
     */
    private fun calculateDistanceCost(fare: Fare, distance: Float): Float {
        val tiers = fare.distanceTiers?.sortedBy { it.threshold }

        // If no tiers, use simple linear pricing with base distanceRate and surge multiplier
        if (tiers.isNullOrEmpty()) {
            return fare.surge * fare.distanceRate * distance
        }

        var totalCost = 0f
        var currentTierStart = 0f

        // The base distanceRate applies until the first threshold is passed
        var currentRate = fare.distanceRate

        for (tier in tiers) {
            // Example with distanceRate 2, one tier at 5 with rate 1.5, and distance 8: 5*2 +
            // 3*1.5 = 14.5 before surge. The clamp makes a threshold below the current start add
            // nothing.
            val distanceInTier = min(distance - currentTierStart, (tier.threshold - currentTierStart).coerceAtLeast(0f))

            if (distanceInTier > 0) {
                totalCost += distanceInTier * currentRate
            }

            if (distance <= tier.threshold) {
                return totalCost * fare.surge
            }

            // Past this threshold, the tier's rate applies
            currentTierStart = tier.threshold
            currentRate = tier.rate
        }

        // Distance remaining after all tiers uses the last tier's rate
        if (distance > currentTierStart) {
            totalCost += (distance - currentTierStart) * currentRate
        }

        return totalCost * fare.surge
    }

    /**
     * Get the current distance rate for display purposes.
     * Returns the rate of the last tier whose threshold has been reached, or the base distanceRate.
     */
    fun getCurrentDistanceRate(fare: Fare, distance: Float): Float {
        val tiers = fare.distanceTiers?.sortedBy { it.threshold }
        if (tiers.isNullOrEmpty()) {
            return fare.distanceRate
        }

        // Start with base distanceRate
        var currentRate = fare.distanceRate
        for (tier in tiers) {
            // A reached threshold counts as inclusive, so at exactly the threshold the tier's rate
            // is shown.
            if (distance >= tier.threshold) {
                currentRate = tier.rate
            } else {
                break
            }
        }
        return currentRate
    }

    private fun timeInSecondsToMinutes(timeInSeconds: Long) = (timeInSeconds / 60.0f)

    fun metersToMilesOrKiloMeters(meters: Float, metric: Boolean): Float {
        // Converts to kilometres when metric, otherwise to miles at 0.00062137 miles per metre.
        return meters * if (metric) 0.001f else .00062137f
    }
}
