package midanix.ridemeter.screens.tripoptions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.UserPreferences

// Combines the latest values of five flows and pushes the result into the view model's UI state
@Suppress("UNCHECKED_CAST")
class TripOptionsCombinedFlow(
    private val flowArray: Array<Flow<*>>,
    private val viewModel: TripOptionsViewModel,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    combineTransform<Any?, Unit>(
        *flowArray,
    ) {
      // The casts depend on flowArray's order: trip, preferences, financial info, Meter Pro flag,
      // cash flag. Null preferences or flags throw.
      val trip = it[0] as Trip?
      val userPreferences = it[1] as UserPreferences
      val stripeFinancialInfo = it[2] as ApiService.StripeFinancialInfoResponse?
      val isMeterProEnabled = it[3] as Boolean
      val isMarkingAsPaidCash = it[4] as Boolean

      viewModel.currentTrip = trip
      viewModel.isMinimumFareEnabled = userPreferences.minimumFareKey
      // No ad is offered while the trip is being marked as paid in cash.
      val showAd = viewModel.adManager.isAdReadyToShow(viewModel.profileRepository.application) && !isMarkingAsPaidCash
      val cost = TripCostCurrencyAmount.fromTrip(trip, viewModel.isMinimumFareEnabled)

      // A cost that fell back to defaults after an error is shown as an empty string.
      viewModel.updateUiState(
        TripOptionsStateUpdater(
          trip,
          if (cost.isDefaultValuesDueToError) "" else cost.format(),
          showAd,
          viewModel,
          stripeFinancialInfo,
          viewModel.remoteConfigRepository.getBoolean("android_enable_meter_pay"),
          trip != null,
          isMeterProEnabled,
        )
      )
      // Emits only after the UI state has been updated.
      emit(Unit)
    }.collect(collector)
  }
}
