/*
 * Keeps small app state in one private preferences file: usage counters, ad-free ride credits and
 * the saved GPS service parameters. The saved parameters also act as a flag.
 * setGpsServiceParameters stores them as JSON, shouldGpsServiceBeRunning is true while the key
 * exists, getGpsServiceParameters decodes them and clearResumeRideBundle removes them.
 * shouldShowAd only reads the credit count, and consumeAdFreeRideCreditIfAvailable spends a
 * credit.
 */
package midanix.ridemeter.common.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import midanix.ridemeter.models.GpsServiceParameters
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.sql.JsonTypeConverters

object SharedPreferencesUtils {

    private const val CUSTOM_FARE_COUNT_KEY = "custom_fare_count_key"
    private const val GPS_SERVICE_BUNDLE_KEY = "gps_service_bundle_key_2"

    // Ad-free ride credits key
    private const val AD_FREE_RIDE_CREDITS_KEY = "ad_free_ride_credits"

    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

    fun shouldGpsServiceBeRunning(context: Context): Boolean =
        containsKey(context, GPS_SERVICE_BUNDLE_KEY)

    /**
     * Ads stay hidden when either subscription flag is set or at least one ad-free credit remains;
     * a missing credit key counts as zero.
     */
    fun shouldShowAd(context: Context): Boolean {
        val isMeterProEnabled = SubscriptionRepository.getInstance().isMeterProEnabled.value
        val isAdFreeEnabled = SubscriptionRepository.getInstance().isAdFreeEnabled.value
        if (isMeterProEnabled || isAdFreeEnabled) return false

        // If user has ad-free credits, don't show ads
        val prefs = getPrefs(context)
        val remaining = prefs.getInt(AD_FREE_RIDE_CREDITS_KEY, 0)
        if (remaining > 0) return false

        return true
    }

    // Consume one ad-free ride credit if available. Returns true if a credit was consumed.
    fun consumeAdFreeRideCreditIfAvailable(context: Context): Boolean {
        val prefs = getPrefs(context)
        val remaining = prefs.getInt(AD_FREE_RIDE_CREDITS_KEY, 0)
        // edit {} applies asynchronously, but the in-memory value changes at once, so a later read
        // sees the new count. With 2 credits this stores 1 and returns true; with 0 nothing is
        // written.
        return if (remaining > 0) {
            prefs.edit { putInt(AD_FREE_RIDE_CREDITS_KEY, remaining - 1) }
            true
        } else {
            false
        }
    }

    /**
     * Returns the count from before this call and stores that count plus one, so the first call
     * returns 0 and leaves 1.
     */
    fun getCustomFareCount(context: Context): Int {
        val prefs = getPrefs(context)
        val fareCount = prefs.getInt(CUSTOM_FARE_COUNT_KEY, 0)
        prefs.edit { putInt(CUSTOM_FARE_COUNT_KEY, fareCount + 1) }
        return fareCount
    }

    private const val RIDE_COUNT_KEY = "ride_count"

    fun incrementRideCount(context: Context) {
        val prefs = getPrefs(context)
        val rideCount = prefs.getInt(RIDE_COUNT_KEY, 0)
        prefs.edit { putInt(RIDE_COUNT_KEY, rideCount + 1) }
    }

    fun setGpsServiceParameters(
        context: Context,
        gpsServiceParameters: GpsServiceParameters
    ) {
        // Serialize the parameters to a JSON string.
        getPrefs(context).edit {
            putString(GPS_SERVICE_BUNDLE_KEY, Json.encodeToString(gpsServiceParameters))
        }
    }

    fun containsKey(context: Context, preferencesKey: String): Boolean =
        getPrefs(context).contains(preferencesKey)

    /**
     * Putting null for a key removes it, so afterwards shouldGpsServiceBeRunning is false and
     * getGpsServiceParameters returns null.
     */
    fun clearResumeRideBundle(context: Context) {
        // Remove the saved GPS service parameters (resume info) from SharedPreferences.
        getPrefs(context).edit { putString(GPS_SERVICE_BUNDLE_KEY, null) }
    }

    /**
     * Return stored GpsServiceParameters or null when none stored.
     * Use kotlinx.serialization JSON to decode the stored string.
     */
    fun getGpsServiceParameters(context: Context): GpsServiceParameters? {
        val raw = getPrefs(context).getString(GPS_SERVICE_BUNDLE_KEY, null)
            ?: return null
        // Decoding ignores JSON fields that GpsServiceParameters does not declare; a string that
        // fails to parse throws here rather than returning null.
        return JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<GpsServiceParameters>(raw)
    }
}
