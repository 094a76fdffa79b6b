/*
 * Builds a ride's total cost in minor currency units, with a tax, base, distance, time and wait
 * breakdown, from a stored trip, a backend trip preview, or a meter ride still running. The
 * ongoing-ride factory packs its inputs into a Trip with no receipt and hands it to fromTrip.
 * fromTrip takes the total from the trip's receipt when there is one and otherwise from
 * getCostInternal; in both cases it recomputes the breakdown with the private distance, time and
 * wait helpers. The preview factory reads the total and breakdown from the backend receipt
 * instead. Each factory turns exceptions and missing currency or fare data into a zeroed amount
 * flagged with isDefaultValuesDueToError, so callers must check that flag before treating zero as
 * a real fare.
 */
package midanix.ridemeter.common.currency

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import java.util.UUID
import kotlin.math.floor
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.DateUtil
import midanix.ridemeter.models.Cost
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeCost
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval

/**
 * A CurrencyAmount that represents the total cost of a trip.
 * Includes the tax, base, distance, time and wait cost breakdown.
 * Falls back to a zeroed error state when the cost can't be computed.
 */
class TripCostCurrencyAmount private constructor(
    minorUnits: Long,
    currencyCode: String,
    // Values in minor unit of the currency (Long).
    private val taxMinorUnits: Long,
    // Values in minor unit of the currency (Long)
    private val baseCostMinorUnits: Long,
    // Values in minor unit of the currency (Long)
    private val distanceCostPrivateMinorUnits: Long,
    // Values in minor unit of the currency (Long)
    private val timeCostPrivateMinorUnits: Long,
    // Values in minor unit of the currency (Long)
    private val waitCostPrivateMinorUnits: Long,
    val isDefaultValuesDueToError: Boolean
) : CurrencyAmount(minorUnits, currencyCode) {

    /**
     * Gets the formatted tax amount.
     */
    val formattedTaxCost: String
        get() =
            CurrencyAmount(
                minorUnits = taxMinorUnits,
                currencyCode = this.currencyCode
            ).format()

    /**
     * Gets the base cost (base fare + distance + time + wait) in minor units, excluding fees and tax.
     */
    val baseCostWithoutFeesOrTaxMinorUnits: Long
        get() = baseCostMinorUnits

    /**
     * The constructor is private, so these factories are the only way to build an instance. The
     * private helpers below return Float amounts, which the factories convert to minor units with
     * CurrencyUtil.convertToInteger at the end.
     */
    companion object {
        /**
         * Creates a TripCostCurrencyAmount from a given API Trip model.
         * By default, it formats the MAIN trip fare total. If includeTips is false, it subtracts
         * the tip fee from the final total and leaves tip fees out of the local calculation.
         */
        fun fromTrip(
            trip: Trip?,
            isMinimumFareEnabled: Boolean,
            currentWaitInterval: WaitInterval? = null,
            includeTips: Boolean = true
        ): TripCostCurrencyAmount {
            // Read before the try block so the catch at the end can still label its error state
            // with the trip's currency. It falls back to USD when the trip, its fare info or the
            // currency code is null.
            val defaultCurrencyCode = trip?.fareInfo?.currencyCode ?: "USD"

            return try {
                // A null trip or null fare info cannot be priced, so both give the zeroed error
                // state. In those cases defaultCurrencyCode is USD, because there was no currency
                // to read.
                if (trip == null) {
                    createDefaultErrorState(defaultCurrencyCode)
                } else if (trip.fareInfo == null) {
                    createDefaultErrorState(defaultCurrencyCode)
                } else {
                    // Non-null here because of the check above. The local is used only to read the
                    // currency code; the later steps read trip.fareInfo again.
                    val fareInfo = trip.fareInfo!!
                    val currencyCode = fareInfo.currencyCode
                    if (currencyCode == null) {
                        createDefaultErrorState("USD")
                    } else {
                        // When the backend has already produced a receipt with a total, that
                        // amount becomes the final total. The local calculation then supplies only
                        // the tax and the per-part breakdown.
                        if (trip.receipt_info != null &&
                            trip.receipt_info!!.total != null &&
                            trip.receipt_info!!.total!!.unitAmount != null
                        ) {
                            // Trust the backend's final receipt
                            val totalMinimum = trip.receipt_info!!.total!!.unitAmount!!

                            // The breakdown is still calculated locally.
                            val calculatedCost = getCostInternal(
                                trip = if (includeTips) trip else trip.copy(fees = trip.fees?.filterTo(mutableListOf()) { !it.isTip }),
                                isMinimumFareEnabled = isMinimumFareEnabled,
                                currentWaitTimeInterval = currentWaitInterval
                            )

                            // Only the tax of the local Cost is used in this branch. With
                            // includeTips false, tip fees were filtered out before
                            // getCostInternal, so a taxable tip adds nothing to this tax.
                            val taxMinorUnits = CurrencyUtil.convertToInteger(
                                currencyCode,
                                calculatedCost.taxCost
                            )
                            // The wait, distance and time parts below repeat the wait and
                            // dynamic-cost steps of getCostInternal so they can be stored
                            // separately. A change to the formula there must also be made here and
                            // in the fallback branch.
                            val waitCostFloat = getWaitTimeCostInternal(
                                waitIntervals = trip.trip_wait_intervals ?: emptyList(),
                                surgeMultiplier = trip.fareInfo!!.surge,
                                currentWaitTimeInterval = currentWaitInterval,
                                currencyCode = currencyCode
                            )
                            // Holds the trip's endDate and is passed as the end of the time span,
                            // not as a distance; the distance comes from trip.meters.
                            val distanceMeters = trip.endDate
                            val golfCartCostFloat = getDistanceCostInternal(
                                fareInfo = trip.fareInfo!!,
                                meters = trip.meters
                            )
                            // Holds the trip's startDate and is passed as the start of the time
                            // span.
                            val elapsedSeconds = trip.startDate
                            val timeCostFloat = getTimeCostInternal(
                                fare = trip.fareInfo!!,
                                startSeconds = elapsedSeconds,
                                endSeconds = distanceMeters,
                                waitIntervals = trip.trip_wait_intervals ?: emptyList()
                            )

                            // Native un-discounted algorithmic cost
                            val rawCost = trip.fareInfo!!.let { fareInfo ->
                                (fareInfo.surge * (fareInfo.base + fareInfo.safeRideFee)) +
                                    golfCartCostFloat +
                                    timeCostFloat +
                                    waitCostFloat
                            }
                            // Mirrors the minimum-fare step of getCostInternal. With surge 1.5 and
                            // minimumFare 10 the floor is 15, so a raw cost of 12 becomes 15 while
                            // 18 stays 18.
                            val floorCost = if (isMinimumFareEnabled) {
                                rawCost.coerceAtLeast(trip.fareInfo!!.surge * trip.fareInfo!!.minimumFare)
                            } else {
                                rawCost
                            }
                            // Base cost covers base fare, safe ride fee, distance, time and wait
                            // after the minimum-fare floor, but no fees and no tax. This is the
                            // value baseCostWithoutFeesOrTaxMinorUnits returns.
                            val baseCostMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, floorCost)

                            // The minimum-fare floor is applied only to the base cost, so the
                            // distance, time and wait parts stored here are pre-floor values and
                            // can add up to less than the base.
                            val distanceCostMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, golfCartCostFloat)
                            val timeCostMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, timeCostFloat)
                            val waitCostMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, waitCostFloat)

                            // With tips included, the receipt total is used as it stands.
                            if (includeTips) {
                                TripCostCurrencyAmount(
                                    minorUnits = totalMinimum,
                                    currencyCode = currencyCode,
                                    taxMinorUnits = taxMinorUnits,
                                    baseCostMinorUnits = baseCostMinorUnits,
                                    distanceCostPrivateMinorUnits = distanceCostMinorUnits,
                                    timeCostPrivateMinorUnits = timeCostMinorUnits,
                                    waitCostPrivateMinorUnits = waitCostMinorUnits,
                                    isDefaultValuesDueToError = false
                                )
                            } else {
                                // Only the first fee flagged as a tip is looked up; if there is no
                                // tip fee, the price is 0.
                                val tipPrice = trip.fees?.find { it.isTip }?.price ?: 0f
                                // A tip price of zero or below leaves the receipt total untouched.
                                if (tipPrice > 0f) {
                                    val tipMinorUnits =
                                        CurrencyUtil.convertToInteger(currencyCode, tipPrice)
                                    // Removes the tip from the backend total. For example, a total
                                    // of 2500 minor units with a tip converted to 300 minor units
                                    // yields 2200.
                                    TripCostCurrencyAmount(
                                        minorUnits = totalMinimum - tipMinorUnits,
                                        currencyCode = currencyCode,
                                        taxMinorUnits = taxMinorUnits,
                                        baseCostMinorUnits = baseCostMinorUnits,
                                        distanceCostPrivateMinorUnits = distanceCostMinorUnits,
                                        timeCostPrivateMinorUnits = timeCostMinorUnits,
                                        waitCostPrivateMinorUnits = waitCostMinorUnits,
                                        isDefaultValuesDueToError = false
                                    )
                                } else {
                                    TripCostCurrencyAmount(
                                        minorUnits = totalMinimum,
                                        currencyCode = currencyCode,
                                        taxMinorUnits = taxMinorUnits,
                                        baseCostMinorUnits = baseCostMinorUnits,
                                        distanceCostPrivateMinorUnits = distanceCostMinorUnits,
                                        timeCostPrivateMinorUnits = timeCostMinorUnits,
                                        waitCostPrivateMinorUnits = waitCostMinorUnits,
                                        isDefaultValuesDueToError = false
                                    )
                                }
                            }
                        } else {
                            // Fallback to local calculation when there is no receipt total
                            val calculatedCost = getCostInternal(
                                trip = if (includeTips) trip else trip.copy(fees = trip.fees?.filterTo(mutableListOf()) { !it.isTip }),
                                isMinimumFareEnabled = isMinimumFareEnabled,
                                currentWaitTimeInterval = currentWaitInterval
                            )

                            // Without a receipt, the total comes entirely from the local Cost:
                            // base parts after the minimum-fare floor, plus all fees, plus tax.
                            // With includeTips false, tip fees were removed before the
                            // calculation, so no later subtraction is needed.
                            val totalMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, calculatedCost.totalCost)
                            val taxMinorUnits = CurrencyUtil.convertToInteger(
                                currencyCode,
                                calculatedCost.taxCost
                            )
                            // As in the receipt branch, the breakdown is recomputed with the same
                            // helpers so each part can be stored.
                            val waitTimeCostFloat = getWaitTimeCostInternal(
                                waitIntervals = trip.trip_wait_intervals ?: emptyList(),
                                surgeMultiplier = trip.fareInfo!!.surge,
                                currentWaitTimeInterval = currentWaitInterval,
                                currencyCode = currencyCode
                            )
                            // endDate and startDate again mark the ends of the time span, whatever
                            // the variable names say.
                            val distanceMeters = trip.endDate
                            val golfCartCostFloat = getDistanceCostInternal(
                                fareInfo = trip.fareInfo!!,
                                meters = trip.meters
                            )
                            val elapsedSeconds = trip.startDate
                            val timeCostFloat = getTimeCostInternal(
                                fare = trip.fareInfo!!,
                                startSeconds = elapsedSeconds,
                                endSeconds = distanceMeters,
                                waitIntervals = trip.trip_wait_intervals ?: emptyList()
                            )

                            // Native un-discounted algorithmic cost
                            val rawCost = trip.fareInfo!!.let { fareInfo ->
                                (fareInfo.surge * (fareInfo.base + fareInfo.safeRideFee)) +
                                    golfCartCostFloat +
                                    timeCostFloat +
                                    waitTimeCostFloat
                            }
                            val floorCost = if (isMinimumFareEnabled) {
                                rawCost.coerceAtLeast(trip.fareInfo!!.surge * trip.fareInfo!!.minimumFare)
                            } else {
                                rawCost
                            }
                            // Base excludes fees and tax, so in this branch the total minus base
                            // equals fees plus tax, apart from each value being converted to minor
                            // units separately.
                            val baseMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, floorCost)

                            val distanceMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, golfCartCostFloat)
                            val timeMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, timeCostFloat)
                            val waitTimeCostMinorUnits =
                                CurrencyUtil.convertToInteger(currencyCode, waitTimeCostFloat)

                            TripCostCurrencyAmount(
                                minorUnits = totalMinorUnits,
                                currencyCode = currencyCode,
                                taxMinorUnits = taxMinorUnits,
                                baseCostMinorUnits = baseMinorUnits,
                                distanceCostPrivateMinorUnits = distanceMinorUnits,
                                timeCostPrivateMinorUnits = timeMinorUnits,
                                waitCostPrivateMinorUnits = waitTimeCostMinorUnits,
                                isDefaultValuesDueToError = false
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while reading the trip or computing costs, including from
                // the !! reads, ends in the zeroed error state in the trip's currency or USD.
                createDefaultErrorState(defaultCurrencyCode)
            }
        }

        /**
         * Parses a live Trip Preview response from the backend.
         */
        fun fromTripPreview(tripPreviewResponse: ApiService.TripPreviewResponse): TripCostCurrencyAmount {
            return try {
                val preview = tripPreviewResponse.trip_preview
                // A missing fare_info or currency code yields a USD error state.
                val currencyCode = preview.fare_info?.currencyCode

                if (currencyCode == null) {
                    createDefaultErrorState("USD")
                } else {
                    // A preview with no receipt info returns from the whole function with the
                    // error state in the known currency. The preview's fare settings are never
                    // used for a local estimate.
                    val receiptInfo = preview.receipt_info
                        ?: return createDefaultErrorState(currencyCode)

                    // All amounts here are already in minor units, so this factory does no
                    // currency conversion.
                    val totalMinorUnits = receiptInfo.total.unitAmount
                    val lineItems = receiptInfo.line_items

                    // 1. Sum the matching line items by name
                    val taxCostMinorUnits = lineItems
                        .filter { it.name.contains("tax", ignoreCase = true) }
                        .sumOf { it.unitAmount }

                    // Matching is by case-insensitive substring, so an item whose name contains
                    // both wait and time adds its amount to both the time sum and the wait sum.
                    val distanceCostMinorUnits = lineItems
                        .filter { it.name.contains("distance", ignoreCase = true) }
                        .sumOf { it.unitAmount }

                    val timeCostMinorUnits = lineItems
                        .filter { it.name.contains("time", ignoreCase = true) }
                        .sumOf { it.unitAmount }

                    val waitCostMinorUnits = lineItems
                        .filter { it.name.contains("wait", ignoreCase = true) }
                        .sumOf { it.unitAmount }

                    // 2. Algorithmically derive Base Cost
                    // Base is the sum of all line items that AREN'T Taxes, Fees, or Tips.
                    val baseCostMinorUnits = lineItems.filter {
                        // Anything not named as tax, fee or tip counts toward base. That includes
                        // the distance, time and wait items summed above and any other line item.
                        // For example, items Base 300, Distance 500, Tax 64 and Booking fee 200
                        // give a base of 800.
                        !it.name.contains("tax", ignoreCase = true) &&
                            !it.name.contains("fee", ignoreCase = true) &&
                            !it.name.contains("tip", ignoreCase = true)
                    }.sumOf { it.unitAmount }

                    TripCostCurrencyAmount(
                        minorUnits = totalMinorUnits,
                        currencyCode = currencyCode,
                        taxMinorUnits = taxCostMinorUnits,
                        baseCostMinorUnits = baseCostMinorUnits,
                        distanceCostPrivateMinorUnits = distanceCostMinorUnits,
                        timeCostPrivateMinorUnits = timeCostMinorUnits,
                        waitCostPrivateMinorUnits = waitCostMinorUnits,
                        isDefaultValuesDueToError = false
                    )
                }
            } catch (e: Exception) {
                // Any exception here produces a USD error state, even when the currency code was
                // already read.
                createDefaultErrorState("USD")
            }
        }

        /**
         * Helper to map an ongoing in-memory meter ride into a TripCostCurrencyAmount
         * so the live fare can be shown while the ride is running.
         */
        fun fromOngoingMeterRide(
            totalMeters: Float,
            elapsedMs: Long,
            fare: Fare,
            waitIntervals: List<WaitInterval>,
            currentWaitInterval: WaitInterval?,
            midRideFees: List<FeeLineItem>,
            isMinimumFareEnabled: Boolean,
            wasGuidanceUsed: Boolean,
            locationsList: List<LatLng>
        ): TripCostCurrencyAmount {
            // Used only when the fare has no currency code.
            val defaultCurrencyCode = "USD"

            return try {
                val currencyCode = fare.currencyCode
                if (currencyCode == null) {
                    createDefaultErrorState(defaultCurrencyCode)
                } else {
                    // Reconstruct a pseudo-Trip model so we can reuse our existing calculation engine
                    val startTimeSeconds = (System.currentTimeMillis() - elapsedMs) / 1000
                    // Both ends are whole epoch seconds taken from separate clock reads. For
                    // example, 90000 ms elapsed gives a span of about 90 s ending now.
                    val endTimeSeconds = System.currentTimeMillis() / 1000

                    // Combine fare fees and mid-ride fees and convert to float prices
                    val allFees = (fare.fees.orEmpty() + midRideFees).map {
                        // Fare fees and mid-ride fees are all turned into untaxed Fee prices from
                        // their minor-unit amounts. getCostInternal therefore adds them after tax,
                        // and tax applies only to the ride cost itself.
                        Fee(
                            memo = it.name,
                            price = CurrencyUtil.convertToDouble(it.currency, it.unitAmount).toFloat(),
                            taxable = false,
                            id = it.id
                        )
                    }

                    // Encode the location list as a polyline
                    val encodedPolyline = PolyUtil.encode(locationsList)
                    // A fresh random id is made on every call, so two calls for the same ride give
                    // different client_id values.
                    val tripId = UUID.randomUUID().toString()

                    // With receipt_info null, fromTrip always takes its local-calculation branch.
                    // Tips stay included because includeTips keeps its default.
                    val mockTrip = Trip(
                        meters = totalMeters,
                        endDate = endTimeSeconds,
                        startDate = startTimeSeconds,
                        fareInfo = fare,
                        fees = allFees,
                        trip_wait_intervals = waitIntervals,
                        encoded_polyline_locations = encodedPolyline,
                        receipt_info = null,
                        dirty = true,
                        was_guidance_used = wasGuidanceUsed,
                        is_from_trip_estimate = false,
                        client_id = tripId,
                        start_timestamp_tz = DateUtil.formatTimestampWithTimezone(startTimeSeconds),
                        end_timestamp_tz = DateUtil.formatTimestampWithTimezone(endTimeSeconds)
                    )

                    fromTrip(
                        trip = mockTrip,
                        isMinimumFareEnabled = isMinimumFareEnabled,
                        currentWaitInterval = currentWaitInterval
                    )
                }
            } catch (e: Exception) {
                // Uses USD when the fare has no currency code.
                createDefaultErrorState(fare.currencyCode ?: "USD")
            }
        }

        /**
         * Sets every amount to zero and sets isDefaultValuesDueToError, so a zero total from this
         * path can be told apart from a computed zero.
         */
        private fun createDefaultErrorState(currencyCode: String): TripCostCurrencyAmount {
            return TripCostCurrencyAmount(
                minorUnits = 0L,
                currencyCode = currencyCode,
                taxMinorUnits = 0L,
                baseCostMinorUnits = 0L,
                distanceCostPrivateMinorUnits = 0L,
                timeCostPrivateMinorUnits = 0L,
                waitCostPrivateMinorUnits = 0L,
                isDefaultValuesDueToError = true
            )
        }

        /**
         * Computes the full local fare in Float amounts: the surged ride cost with an optional
         * minimum-fare floor, then taxable fees, then tax on both, then untaxed fees. Callers must
         * pass a trip whose fareInfo is non-null, since it is read with !!.
         */
        private fun getCostInternal(
            trip: Trip,
            isMinimumFareEnabled: Boolean,
            currentWaitTimeInterval: WaitInterval?
        ): Cost {
            val fare = trip.fareInfo!!
            // Completed wait intervals feed two places: the wait cost, and the time cost, where
            // they are subtracted from the trip span.
            val tripWaitIntervalSeconds = trip.trip_wait_intervals ?: emptyList()

            // 1. WAIT COST (surge applied)
            val tripWaitTimeCost = getWaitTimeCostInternal(
                tripWaitIntervalSeconds, fare.surge, currentWaitTimeInterval, fare.currencyCode ?: "USD"
            )

            // Both locals hold raw trip fields. endDate is the end of the time span in seconds,
            // and distanceMiles holds the trip's meters, which getDistanceCostInternal converts to
            // miles or kilometres.
            val endTimeMs = trip.endDate
            val distanceMiles = trip.meters

            // 2. DYNAMIC COST
            var partialCost =
                fare.surge * (fare.base + fare.safeRideFee) +
                    getDistanceCostInternal(fare, distanceMiles) +
                    getTimeCostInternal(fare, trip.startDate, endTimeMs, tripWaitIntervalSeconds) +
                    tripWaitTimeCost

            // 3. MINIMUM FARE (If Minimum Fare is enabled, the cost including wait
            // is raised to at least the surged minimum fare.)
            if (isMinimumFareEnabled) {
                // The floor applies before any fee or tax, so fees and tax are always added on top
                // of it.
                partialCost = partialCost.coerceAtLeast(fare.surge * fare.minimumFare)
            }

            // Taxable fees are appended before untaxed ones, so feesCost lists them in that order.
            val feeCosts = arrayListOf<FeeCost>()
            var totalCost = partialCost

            trip.fees?.apply {
                // Taxable fees join the amount that tax is computed on.
                filter { it.taxable }.forEach {
                    feeCosts.add(FeeCost(it.memo, it.price, it.id))
                    totalCost += it.price
                }
            }

            // Tax applies to the cost plus taxable fees only
            val taxCost = fare.taxRate * totalCost / 100.0f

            // Untaxed fees are added after tax is computed. For example, ride cost 20, one taxable
            // fee of 2, one untaxed fee of 3 and taxRate 10 give tax 10 × 22 / 100 = 2.2 and a
            // total of 20 + 2 + 3 + 2.2 = 27.2.
            trip.fees?.apply {
                filter { !it.taxable }.forEach {
                    feeCosts.add(FeeCost(it.memo, it.price, it.id))
                    totalCost += it.price
                }
            }

            // totalCost still excludes tax at this point, so tax is added once here. waitCost is
            // the surged wait amount, which is already inside the total.
            return Cost(totalCost = totalCost + taxCost, taxCost = taxCost, feesCost = feeCosts, waitCost = tripWaitTimeCost)
        }

        /**
         * Sums the cost of completed wait intervals plus the one still open, each as minutes ×
         * that interval's per-minute rate × surge. For example, 120 s at 0.5 per minute with surge
         * 1.5 costs 2 × 0.5 × 1.5 = 1.5.
         */
        private fun getWaitTimeCostInternal(
            waitIntervals: List<WaitInterval>,
            surgeMultiplier: Float,
            currentWaitTimeInterval: WaitInterval?,
            currencyCode: String
        ): Float {
            var cost = 0f
            waitIntervals.forEach { interval ->
                val minutes = timeInSecondsToMinutes((interval.end_time_seconds - interval.start_time_seconds).toLong())
                cost += minutes * interval.wait_cost_per_minute.toFloat() * surgeMultiplier
            }
            // The open interval is measured from its start to the current clock time, so the
            // result grows on each call while waiting continues.
            currentWaitTimeInterval?.apply {
                val currentTimeSeconds = System.currentTimeMillis() / 1000
                val minutes = timeInSecondsToMinutes(
                    currentTimeSeconds - currentWaitTimeInterval.start_time_seconds
                )
                cost += minutes * wait_cost_per_minute.toFloat() * surgeMultiplier
            }
            return cost
        }

        private fun getTimeCostInternal(
            fare: Fare,
            startSeconds: Long,
            endSeconds: Long,
            waitIntervals: List<WaitInterval>
        ): Float {
            // Wait seconds from completed intervals are removed from the span before converting to
            // minutes, so those seconds are charged as wait rather than as time.
            val waitSeconds = waitIntervals.sumOf { (it.end_time_seconds - it.start_time_seconds).toLong() }
            val minutes = timeInSecondsToMinutes(endSeconds - startSeconds - waitSeconds)
            // Time cost is surge × minuteRate × minutes over the span less completed wait intervals.
            // For example, 600 s with no waits at 0.3 per minute and surge 1 gives 3.0.
            return fare.surge * fare.minuteRate * minutes
        }

        /**
         * Converts meters to the fare's distance unit, rounds down to distanceRounding steps when
         * that is positive, then prices the result with calculateDistanceCostInternal.
         */
        private fun getDistanceCostInternal(fareInfo: Fare, meters: Float): Float {
            val unroundedDistance = metersToMilesOrKiloMeters(meters, fareInfo.metric)
            val incrementSize = fareInfo.distanceRounding

            // If a positive rounding increment exists, round the distance down to a multiple of it.
            // Otherwise, use the unrounded distance
            val distance = if (incrementSize != null && incrementSize.toFloat() > 0f) {
                val size = incrementSize.toFloat()
                // For example, 2.37 miles with an increment of 0.25 gives floor(9.48) = 9 steps,
                // or 2.25 miles; a partial step is never charged.
                floor(unroundedDistance / size) * size
            } else {
                unroundedDistance
            }

            return calculateDistanceCostInternal(fareInfo, distance)
        }

        /**
         * Prices a distance with tiered rates. distanceRate applies below the lowest threshold,
         * each tier's rate applies from its threshold up to the next, and the last tier's rate
         * applies beyond the highest threshold; surge multiplies the sum.
         */
        private fun calculateDistanceCostInternal(fareInfo: Fare, distance: Float): Float {
            // If tiered pricing isn't defined, we leave early and charge
            // the flat distance rate.
            val sortedTiers = fareInfo.distanceTiers?.sortedBy { it.threshold }
            // Tiers are sorted by threshold first, so their order in the fare does not matter.
            // Null or empty tiers give the flat surge × distanceRate × distance.
            if (sortedTiers.isNullOrEmpty()) {
                return fareInfo.surge * fareInfo.distanceRate * distance
            }

            var previousThreshold = 0f
            // Base rate for miles < first "threshold"
            var currentRate = fareInfo.distanceRate

            var totalDistanceCost = 0f
            // Example with surge 1, distanceRate 2 and tiers at 5 (rate 1.5) and 10 (rate 1.0): 12
            // units cost 5 × 2 + 5 × 1.5 + 2 × 1.0 = 19.5, while 3 units return early at 3 × 2 =
            // 6.
            for (tier in sortedTiers) {
                // Find the segment that lies between previousThreshold and the current one
                val distanceInSegment = (tier.threshold - previousThreshold).coerceAtLeast(0f)
                // Caps this segment's charge at what is left of the distance. When two tiers share
                // a threshold, the segment between them has zero length, so the earlier tier's
                // rate is never charged.
                val distanceWithinThis = minOf(distance - previousThreshold, distanceInSegment)

                if (distanceWithinThis > 0f) {
                    totalDistanceCost += distanceWithinThis * currentRate
                }

                // If we exhausted the current distance (e.g. 10 miles into 15 threshold), we break early.
                if (distance <= tier.threshold) {
                    // Stops at the first tier whose threshold reaches the distance, so a distance
                    // exactly on a threshold is charged entirely at the rates below it.
                    return totalDistanceCost * fareInfo.surge
                }

                // Advance pointers for the next tier loop
                previousThreshold = tier.threshold
                // A tier's own rate applies only to distance beyond its threshold.
                currentRate = tier.rate
            }

            // Sweep remainder distance using the final extended tier
            if (distance > previousThreshold) {
                // Reached only when the distance exceeds every threshold; the remainder is charged
                // at the last tier's rate.
                val remainderDistance = distance - previousThreshold
                totalDistanceCost += remainderDistance * currentRate
            }

            return totalDistanceCost * fareInfo.surge
        }

        /**
         * metric true gives kilometres and false gives miles. For example, 5000 m is 5.0 km or
         * about 3.107 miles.
         */
        private fun metersToMilesOrKiloMeters(meters: Float, metric: Boolean): Float {
            return if (metric) {
                meters * 0.001f
            } else {
                meters * 0.00062137f
            }
        }

        private fun timeInSecondsToMinutes(seconds: Long): Float {
            // Dividing by 60f keeps fractions, so 90 s counts as 1.5 minutes and is charged pro
            // rata.
            return seconds / 60f
        }
    }
}
