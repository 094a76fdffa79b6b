/*
 * Builds an updated Fare from edited values. Each Long amount goes through
 * CurrencyUtil.convertToDouble with the view model's currency code and then becomes a Float, while
 * copy keeps every Fare field not set here.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare

internal class CustomFareUpdate(
    private val model: EditCustomFareViewModel,
    private val pricePerMinute: Long,
    private val baseFare: Long,
    private val extraFees: Long,
    private val minimumFare: Long,
    private val pricePerDistance: Long,
    private val taxRate: String?,
    private val fareName: String,
    private val minimumFareEnabled: Boolean,
    private val distanceTiers: List<DistanceTier>,
) : (Fare) -> Fare {
    override fun invoke(currentFare: Fare): Fare {
        // The currency code is read when invoke runs, so all five amounts use the code current at
        // that moment.
        val currCode = model.currencyCode
        // A null, blank or non-numeric tax rate becomes 0f instead of throwing, while "7.5" gives
        // 7.5f.
        val taxRateFloat = taxRate?.toFloatOrNull() ?: 0f
        return currentFare.copy(
            base = CurrencyUtil.convertToDouble(currCode, baseFare).toFloat(),
            minuteRate = CurrencyUtil.convertToDouble(currCode, pricePerMinute).toFloat(),
            safeRideFee = CurrencyUtil.convertToDouble(currCode, extraFees).toFloat(),
            minimumFare = CurrencyUtil.convertToDouble(currCode, minimumFare).toFloat(),
            displayName = fareName,
            distanceRate = CurrencyUtil.convertToDouble(currCode, pricePerDistance).toFloat(),
            taxRate = taxRateFloat,
            minimumFareEnabled = minimumFareEnabled,
            distanceTiers = distanceTiers,
        )
    }
}
