/*
 * Fare model holding one fare's rates, fees and options, which can be passed as a Parcelable and
 * serialized with kotlinx.serialization; `@JsonNames` lets decoding accept alternative snake_case
 * or legacy key names. The companion factory builds a zeroed fare named from a string resource,
 * and the top-level helper supplies the device's default measuring system.
 */
package midanix.ridemeter.models

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import midanix.ridemeter.R
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.repository.CurrencyRepository
import java.util.UUID

/**
 * When no id is given, each instance gets a fresh random UUID string.
 */
@Parcelize
@Serializable
data class Fare(
   var base: Float,
   @JsonNames("minute_rate") var minuteRate: Float,
   @JsonNames("safe_ride_fee") var safeRideFee: Float,
   @JsonNames("minimum_fare") var minimumFare: Float,
   @JsonNames("cancellation_fee") var cancellationFee: Float? = null,
   @JsonNames("isMetric", "metric") var metric: Boolean,
   @JsonNames("display_name") var displayName: String? = null,
   @JsonNames("distanceRate", "distance_rate", "mile_rate", "mileRate") var distanceRate: Float = 0f,
   @JsonNames("distance_rounding") var distanceRounding: Float? = null,
   @JsonNames("tax_rate") var taxRate: Float = 0f,
   @JsonNames("minimum_fare_enabled") var minimumFareEnabled: Boolean = true,
   @JsonNames("is_from_fleet") var isFromFleet: Boolean = false,
   @JsonNames("fleet_id") var fleet_id: String? = null,
   @JsonNames("profile_id") var profileId: String? = null,
   @JsonNames("currency_code") var currencyCode: String? = null,
   var fees: List<FeeLineItem>? = emptyList(),
   @JsonNames("distance_tiers") var distanceTiers: List<DistanceTier>? = null,
   @JsonNames("id") val id: String = UUID.randomUUID().toString()
) : Parcelable {
   // Surge multiplier never reports less than 1.
   @IgnoredOnParcel
   var surge: Float = 1f
      get() = if (field < 1f) 1f else field

   companion object {
      /**
       * Arguments are positional and must match constructor order. The list ends at currencyCode,
       * so fees stay empty, distanceTiers stays null and id gets a new UUID. isFromFleet is true
       * exactly when fleet_id is non-null, and cancellationFee starts at 0f rather than null.
       */
      fun createNewFare(context: Context, metric: Boolean, fleet_id: String? = null): Fare {
         // The custom fare count fills the resource's format argument; it is only read here, not
         // incremented.
         val displayName = String.format(
            context.getString(R.string.custom_fare),
            SharedPreferencesUtils.getCustomFareCount(context)
         )
         // The currency code is taken from the repository's current value at call time.
         val currencyIso3 = CurrencyRepository.getInstance().currency.value.currencyCode
         return Fare(
            0f,
            0f,
            0f,
            0f,
            0f,
            metric,
            displayName,
            0f,
            null,
            0f,
            true,
            fleet_id != null,
            fleet_id,
            null,
            currencyIso3
         )
      }
   }
}

/** A new fare for the device's measuring system (what the add-fare effect of the Compose screen builds). */
fun createNewFare(context: Context): Fare =
   Fare.createNewFare(context, midanix.ridemeter.common.util.Utils.isMetricSystemDefault())
