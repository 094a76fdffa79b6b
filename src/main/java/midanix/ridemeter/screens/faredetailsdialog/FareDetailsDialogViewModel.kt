/*
 * Builds the fare-details dialog state from a Fare. setFare picks a title and calls
 * createFareDetails for a list of labelled, currency-formatted lines, then writes both into the UI
 * state through updateUiState. The Factory builds the view model with no arguments, so the state
 * stays the default FareDetailsDialogUiState until setFare is called.
 */
package midanix.ridemeter.screens.faredetailsdialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.LineItemUiModel
import midanix.ridemeter.screens.base.uistate.StringWrapper

class FareDetailsDialogViewModel :
    BaseViewModel<FareDetailsDialogUiState>(
        initialState = FareDetailsDialogUiState(),
    ) {
    override val testTag: String = "fare_details_dialog"

    class Factory : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: this view model is returned whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FareDetailsDialogViewModel() as T
    }

    /**
     * The title is the fare's display name when it is neither null nor empty, otherwise the
     * fare_details resource; an empty displayName "" falls back to the resource.
     */
    fun setFare(fare: Fare) {
        updateUiState {
            it.copy(
                dialogTitle =
                    fare.displayName.takeIf { name -> !name.isNullOrEmpty() }?.let { name ->
                        StringWrapper.fromString(name)
                    } ?: StringWrapper.fromResource(R.string.fare_details),
                fareDetails = createFareDetails(fare),
            )
        }
    }

    /**
     * Lines come in a fixed order: per minute, base, extra fees (from safeRideFee), minimum, then
     * distance. Each amount is converted to Double and treated as major units, so a base of 2.5 is
     * formatted as 2.5 units of the currency.
     */
    private fun createFareDetails(fare: Fare): List<LineItemUiModel> {
        // Without a currency code no amount can be formatted, so no lines are returned and the
        // dialog shows only its title.
        val currencyCode = fare.currencyCode ?: return emptyList()
        return listOf(
            LineItemUiModel(
                label = StringWrapper.fromResource(R.string.price_per_minute),
                value = CurrencyAmount.fromMajorUnits(fare.minuteRate.toDouble(), currencyCode).format(),
            ),
            LineItemUiModel(
                label = StringWrapper.fromResource(R.string.base_fare),
                value = CurrencyAmount.fromMajorUnits(fare.base.toDouble(), currencyCode).format(),
            ),
            LineItemUiModel(
                label = StringWrapper.fromResource(R.string.extra_fees),
                value = CurrencyAmount.fromMajorUnits(fare.safeRideFee.toDouble(), currencyCode).format(),
            ),
            LineItemUiModel(
                label = StringWrapper.fromResource(R.string.minimum_fare),
                value = CurrencyAmount.fromMajorUnits(fare.minimumFare.toDouble(), currencyCode).format(),
            ),
            LineItemUiModel(
                label =
                    StringWrapper.fromResource(
                        if (fare.metric) {
                            // The metric flag changes only the label; distanceRate is formatted
                            // the same either way.
                            R.string.price_per_kilometer
                        } else {
                            R.string.price_per_mile
                        },
                    ),
                value = CurrencyAmount.fromMajorUnits(fare.distanceRate.toDouble(), currencyCode).format(),
            ),
        )
    }
}
