/*
 * Merges nine input flows and, on each combined update, rebuilds the add-fees UI state through the
 * view model, then emits Unit downstream. Inputs are read by array position, so the order of the
 * flows passed in must match the casts. Cached line items are stored on the view model first. The
 * fare currency from getFareCurrency then decides which cached items become quick fees. Trip fee
 * rows come from the selected fare's fees, else the default fees, else the trip's non-tip fees,
 * and that last path can also shrink the view model's pending-remove set.
 */
package midanix.ridemeter.screens.addfees

import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip

/**
 * Its real output is the side effect on viewModel, not the Unit values, and fewer than nine flows
 * makes the index reads throw.
 */
class AddFeesCombinedFlow(
    private val flows: Array<Flow<*>>,
    private val viewModel: AddFeesViewModel,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // combine stays silent until every flow has emitted once, then reruns the lambda with the
        // latest value of each whenever any one emits.
        combine(
            *flows,
        ) { it ->
            // 1. Read inputs
            val cached = it[0] as List<FeeLineItem>
            // A null or non-Currency value throws here, while only defaultFees uses as?, which
            // turns a wrong type into null instead of throwing.
            val userPrefCurrency = it[1] as Currency
            val selectedFare = it[2] as Fare?
            val trip = it[3] as Trip?
            val defaultFees = it[4] as? List<FeeLineItem>
            val selectedRide = it[5] as RideService?
            val fareFees = it[6] as Fare?
            val pending = it[7] as Map<String, TripFee>
            // These ids set isBeingRemoved on matching rows, while the values of pending are
            // appended after the computed rows in tripFees.
            val pendingRemove = it[8] as Set<String>

            // Keep the cached items in ViewModel
            viewModel.currentFeeLineItems = cached

            // 2. Compute shared values outside the updateUiState lambda
            val currentCurrency = viewModel.getFareCurrency(selectedFare, fareFees, trip, userPrefCurrency)

            // 3. Build the new UI state
            viewModel.updateUiState { currentState ->
                // Calculate Quick Fees (Cached)
                val quickFees =
                    listOf(QuickFee("New Fee", -1.0, "")) +
                        cached
                            .filter { item -> item.currency == currentCurrency }
                            .map { item ->
                                QuickFee(
                                    memo = item.name,
                                    dollarAmount = CurrencyUtil.convertToDouble(item.currency, item.unitAmount),
                                    formattedAmount = CurrencyUtil.formatAmount(item.unitAmount, item.currency),
                                )
                            }

                // Calculate Ride Fees (from the fare while mid-ride, otherwise from the trip receipt)
                val rideFees = run {
                    // A non-null defaultFees takes the fixed fees from fareFees; otherwise the
                    // receipt's Extra Fees items are used, and a missing trip, receipt or item
                    // list gives an empty list.
                    if (defaultFees != null) {
                        buildList {
                            // A missing fareFees or safeRideFee gives 0.0, and zero or negative
                            // values add no row.
                            val safeRideVal = fareFees?.safeRideFee?.toDouble() ?: 0.0
                            // Any positive fee, such as 0.75 or 1.5, adds the "Extra Fees" row.
                            if (safeRideVal > 0) {
                                // The id is constant, so a pass adds at most one such row.
                                add(
                                    TripFee(
                                        id = "safe_ride_fee_fixed",
                                        memo = "Extra Fees",
                                        dollarAmount = safeRideVal,
                                        formattedAmount = CurrencyUtil.formatAmount(safeRideVal, currentCurrency),
                                    ),
                                )
                            }

                            // Each id gains a prefix, so fee id abc becomes selected_fare_fee_abc.
                            fareFees?.fees?.forEach { fee ->
                                add(
                                    TripFee(
                                        id = "selected_fare_fee_${fee.id}",
                                        memo = fee.name,
                                        dollarAmount = CurrencyUtil.convertToDouble(fee.currency, fee.unitAmount),
                                        formattedAmount = CurrencyUtil.formatAmount(fee.unitAmount, fee.currency),
                                    ),
                                )
                            }
                        }
                    } else {
                        // Fall back to the "Extra Fees" line items of the trip receipt
                        trip?.receipt_info?.line_items
                            ?.filter { lineItem -> lineItem.name == "Extra Fees" }
                            ?.map { lineItem ->
                                TripFee(
                                    id = "extra_fees_fixed",
                                    memo = lineItem.name,
                                    dollarAmount = CurrencyUtil.convertToDouble(currentCurrency, lineItem.unitAmount),
                                    formattedAmount = CurrencyUtil.formatAmount(lineItem.unitAmount, currentCurrency),
                                )
                            }
                            ?: emptyList()
                    }
                }

                // Calculate Fare Fees
                val fees =
                    (selectedFare?.fees ?: defaultFees)?.map { fee ->
                        TripFee(
                            id = fee.id,
                            memo = fee.name,
                            dollarAmount = CurrencyUtil.convertToDouble(fee.currency, fee.unitAmount),
                            formattedAmount = CurrencyUtil.formatAmount(fee.unitAmount, fee.currency),
                            isBeingRemoved = pendingRemove.contains(fee.id),
                        )
                    } ?: run {
                        // If there are no fare fees and defaultFees is null too, use trip.fees
                        val tripPaidFeeIds = trip?.fees?.mapNotNull { it.id?.toString() }?.toSet() ?: emptySet()
                        // This is reached only when selectedFare has no fees and defaultFees is
                        // null; tips are left out of the rows, yet tripPaidFeeIds still counts tip
                        // ids.
                        val newFees = trip?.fees?.filter { !it.isTip } ?: emptyList()

                        // Drop pending removes whose fees are no longer on the trip
                        val confirmedRemoves = pendingRemove.filter { !tripPaidFeeIds.contains(it) }.toSet()
                        // A pending id absent from the trip counts as done: pending {7, 9} with
                        // trip ids {7} confirms {9} and leaves {7}. The write happens inside the
                        // state lambda, and only when something was confirmed.
                        if (confirmedRemoves.isNotEmpty()) {
                            viewModel._pendingRemoveOperations.value = pendingRemove.minus(confirmedRemoves)
                        }

                        // isBeingRemoved reads pendingRemove as it was at the start of this pass,
                        // not the pruned set, and amounts are formatted in currentCurrency rather
                        // than a per-fee currency.
                        newFees.map { fee ->
                            val feeId = fee.id?.toString() ?: UUID.randomUUID().toString()
                            // A fee without an id gets a fresh random UUID on each pass, so its
                            // row id changes between passes.
                            TripFee(
                                id = feeId,
                                memo = fee.memo,
                                dollarAmount = fee.price.toDouble(),
                                formattedAmount = CurrencyUtil.formatAmount(fee.price.toDouble(), currentCurrency),
                                isBeingRemoved = pendingRemove.contains(feeId),
                            )
                        }
                    }

                // 5. Update State
                currentState.copy(
                    quickFees = quickFees,
                    tripFees = fees + pending.values.toList(),
                    fixedFees = rideFees,
                )
            }
            // This emits one Unit per combined pass, after updateUiState returns; the trailing
            // collect() keeps this collect suspended while the inputs keep running.
            collector.emit(Unit)
        }.collect()
    }
}
