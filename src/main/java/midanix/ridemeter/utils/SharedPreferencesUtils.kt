/*
 * Keeps the app's small persistent state in one private preferences file: ride and custom-fare
 * counters, the rate-dialog timestamp, GPS service parameters, auth tokens and purchase flags. The
 * ride count is shared state, since incrementRideCount feeds both the ad gate and the rate-dialog
 * gate. The GPS parameters key also acts as a flag: setGpsServiceParameters writes it,
 * shouldGpsServiceBeRunning tests for it, and clearResumeRideBundle removes it. The minimum-fare
 * setting is read from DataStoreRepository by blocking the calling thread. deleteHistory asks for
 * confirmation, then deletes remote trips, local SQLite history and the UUID in that order.
 */
package midanix.ridemeter.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.GpsServiceParameters
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.JsonTypeConverters
import midanix.ridemeter.sql.SqliteUtils

object SharedPreferencesUtils {
    private const val ACCESS_TOKEN_KEY = "access_token"
    private const val REFRESH_TOKEN_KEY = "refresh_token"
    private const val CUSTOM_FARE_COUNT_KEY = "custom_fare_count_key"
    private const val RIDE_COUNT_KEY = "ride_count"
    /**
     * Whether this key is present, not whether its JSON can be decoded, is what
     * shouldGpsServiceBeRunning reports.
     */
    private const val GPS_SERVICE_PARAMTERS_KEY = "gps_service_bundle_key_2"
    private const val LAST_SHOWN_KEY = "lastRateDialogShown"
    private const val IS_MIGRATED_TO_SQLITE_KEY = "is_migrated_to_sqlite"


    /**
     * Every method here reads the same file named shared_prefs, so all keys, including
     * string-resource keys, share one namespace.
     */
    @get:JvmName("prefsOf")
    private val Context.prefs: SharedPreferences
        get() = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

    /** Keeps value as JSON under the string resource keyRes. */
    @JvmStatic fun saveGsonObject(context: Context, keyRes: Int, value: Any?) {
        context.prefs.edit().putString(context.getString(keyRes), Gson().toJson(value)).apply()
    }

    /** What saveGsonObject kept under keyRes, or null when nothing was kept. */
    @JvmStatic fun <T> retreiveGsonObject(context: Context, keyRes: Int, type: Class<T>): T? =
        context.prefs.getString(context.getString(keyRes), null)?.let { Gson().fromJson(it, type) }

    /**
     * Stays true from setGpsServiceParameters until clearResumeRideBundle removes the key.
     */
    @JvmStatic fun shouldGpsServiceBeRunning(context: Context): Boolean {
        return containsKey(context, GPS_SERVICE_PARAMTERS_KEY)
    }

    /** The minimum-fare setting, which DataStoreRepository keeps (off when unset). */
    @JvmStatic fun getMinimumFareEnabled(context: Context): Boolean =
        runBlocking { DataStoreRepository.getInstance(context.applicationContext as Application).getMinimumFareEnabled() }

    /**
     * Hands out the same file the other methods use, so keys read or written through it match
     * theirs.
     */
    @JvmStatic fun getPrefs(context: Context): SharedPreferences = context.prefs

    /** Whether the trip history has moved from the JSON list in these preferences into SQLite. */
    @JvmStatic fun getIsMigratedToSqlite(context: Context): Boolean =
        context.prefs.getBoolean(IS_MIGRATED_TO_SQLITE_KEY, false)

    @JvmStatic fun setIsMigratedToSqlite(context: Context, isMigrated: Boolean) {
        context.prefs.edit().putBoolean(IS_MIGRATED_TO_SQLITE_KEY, isMigrated).apply()
    }

    /** What updateHistory stored: whether the history list has to be read again. */
    @JvmStatic fun shouldUpdateHistory(context: Context): Boolean =
        context.prefs.getBoolean(context.getString(R.string.shared_preferences_update_history_key), false)

    /**
     * Depends only on the pro flag, unlike shouldShowAd, which also checks ad-free and the ride
     * count.
     */
    fun shouldShowRewardedAd(): Boolean {
        return !InAppPurchaseUtil.getInstance().isMeterProEnabled.value
    }

    fun shouldShowAd(context: Context): Boolean {
        val isAdFree =
            InAppPurchaseUtil.getInstance().isMeterProEnabled.value || InAppPurchaseUtil.getInstance()
                .isAdFreeEnabled.value
        val rideCount = getRideCount(context)
        // With neither purchase flag set, 3 rides gives true and 2 rides gives false, so ads begin
        // from the third counted ride.
        return !isAdFree && rideCount > 2
    }

    private fun getRideCount(context: Context): Int {
        return context.prefs.getInt(RIDE_COUNT_KEY, 0)
    }

    fun incrementRideCount(context: Context) {
        val rideCount = getRideCount(context)
        // apply writes to disk later, but the in-memory value updates at once, so the next
        // getRideCount already sees the new count.
        context.prefs.edit().putInt(RIDE_COUNT_KEY, rideCount + 1).apply()
    }

    /**
     * Every read also counts as a use: the first call returns 0 and stores 1, the second returns 1
     * and stores 2.
     */
    fun getCustomFareCount(context: Context): Int {
        val customFareCount = context.prefs.getInt(CUSTOM_FARE_COUNT_KEY, 0)
        context.prefs.edit().putInt(CUSTOM_FARE_COUNT_KEY, customFareCount + 1).apply()
        return customFareCount
    }

    fun updateLastShownDate(context: Context) {
        context.prefs.edit().putLong(LAST_SHOWN_KEY, System.currentTimeMillis()).apply()
    }

    fun shouldShowRateDialog(context: Context): Boolean {
        val lastShownDate = context.prefs.getLong(LAST_SHOWN_KEY, 0)
        // 1000 * 60 * 60 * 24 * 60 = 5,184,000,000 ms, which is sixty days.
        val millisInSixtyDays = (1000L * 60 * 60 * 24 * 60)
        val now = System.currentTimeMillis()
        val diff = now - lastShownDate
        // When the dialog has never been shown, the timestamp defaults to 0 and diff is huge, so
        // only the ride count decides: 11 rides gives true, 10 gives false.
        return diff > millisInSixtyDays && getRideCount(context) > 10
    }

    fun containsKey(context: Context, preferencesKey: String): Boolean = context.prefs.contains(preferencesKey)

    fun getGpsServiceParameters(context: Context): GpsServiceParameters? {
        val json = context.prefs.getString(GPS_SERVICE_PARAMTERS_KEY, null)
        val bundle = if (json != null) {
            // The lenient decoder lets stored JSON that carries keys GpsServiceParameters does not
            // declare still decode. Malformed JSON makes this call throw.
            JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(GpsServiceParameters.serializer(), json)
        } else null
        return bundle
    }

    @JvmStatic
    fun updateHistory(context: Context, shouldUpdate: Boolean) {
        context.prefs.edit()
            .putBoolean(context.getString(R.string.shared_preferences_update_history_key), shouldUpdate).apply()
    }

    /**
     * The dialog is built from the given context, so that context must be able to show a dialog.
     */
    fun deleteHistory(application: Context, supabaseRealtimeRepository: SupabaseRealtimeRepository) {
        AlertDialog.Builder(application).setTitle(R.string.delete_ride_history)
            .setMessage(R.string.delete_ride_history_message).setPositiveButton(R.string.delete) { _, _ ->

                CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
                    try {

                        // Remote trips are only deleted when the user is signed in
                        val isLoggedIn = supabaseRealtimeRepository.isLoggedIn()
                        val response = if (isLoggedIn) ApiService.getInstance().deleteAllTrips() else null
                        // Logged out means response is null and isLoggedIn is false, so this
                        // branch is skipped. Logged in with a failed or null-success response
                        // shows the failure toast.
                        if (response?.isSuccessful != true && isLoggedIn) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    application,
                                    R.string.delete_ride_history_fail,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // Returning here keeps the local history whenever the remote delete
                            // failed.
                            return@launch
                        }
                        // Reached only when the user is logged out or the remote delete succeeded.
                        SqliteUtils.getInstance().deleteHistory()

                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                application, R.string.delete_ride_history_success, Toast.LENGTH_LONG
                            ).show()
                        }

                        val dataStoreRepository =
                            DataStoreRepository.getInstance(application.applicationContext as Application)
                        // Runs after the success toast, so an exception here still reaches the
                        // catch and shows the failure toast.
                        dataStoreRepository.resetUUID()

                    } catch (e: Throwable) {
                        // Any throwable from the login check, the API, SQLite or the UUID reset
                        // ends here and is reported to Crashlytics.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                application, R.string.delete_ride_history_fail, Toast.LENGTH_LONG
                            ).show()
                        }
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }.setNegativeButton(R.string.cancel) { _, _ -> }.show()
    }

    @SuppressLint("ApplySharedPref")
    fun setGpsServiceParameters(context: Context, gpsServiceParameters: GpsServiceParameters) {
        val value = Json.encodeToString(GpsServiceParameters.serializer(), gpsServiceParameters)
        // commit writes synchronously, unlike the apply calls elsewhere, so the parameters are
        // stored when this returns. Encoding uses the default Json, and decoding uses the lenient
        // one.
        context.prefs.edit().putString(GPS_SERVICE_PARAMTERS_KEY, value).commit()
    }

    fun getToken(context: Context): String? {
        return context.prefs.getString(ACCESS_TOKEN_KEY, null)
    }

    fun getRefreshToken(context: Context): String? {
        return context.prefs.getString(REFRESH_TOKEN_KEY, null)
    }

    fun clearOldAccessTokens(context: Context) {
        // Both tokens are removed in one edit, and then a log_out analytics event is recorded.
        context.prefs.edit().remove(ACCESS_TOKEN_KEY).remove(REFRESH_TOKEN_KEY).apply()

        FirebaseAnalytics.getInstance(context).logEvent("log_out", null)
    }

    /**
     * shouldShowAd and shouldShowRewardedAd read InAppPurchaseUtil rather than this key.
     */
    fun isMeterProEnabled(context: Context): Boolean {
        return context.prefs.getBoolean("is_meter_pro_enabled", false)
    }

    fun setMeterProEnabled(context: Context, isEnabled: Boolean) {
        context.prefs.edit().putBoolean("is_meter_pro_enabled", isEnabled).apply()
    }

    fun isAdFreeEnabled(context: Context): Boolean {
        return context.prefs.getBoolean("is_ad_free_enabled", false)
    }

    fun setAdFreeEnabled(context: Context, isEnabled: Boolean) {
        context.prefs.edit().putBoolean("is_ad_free_enabled", isEnabled).apply()
    }

    @SuppressLint("ApplySharedPref")
    fun clearResumeRideBundle(context: Context) {
        // Putting a null string removes the key, so shouldGpsServiceBeRunning becomes false and
        // getGpsServiceParameters returns null.
        context.prefs.edit().putString(GPS_SERVICE_PARAMTERS_KEY, null).commit()
    }
}
