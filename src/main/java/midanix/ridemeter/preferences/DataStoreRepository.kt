/*
 * Persists the ride meter's user settings and reward counters as typed key/value preferences, and
 * exposes them as one stream of UserPreferences snapshots. Reads go through userPreferencesFlow,
 * which turns each stored snapshot into a UserPreferences with defaults for missing keys. Writes
 * go through suspend setters, and each one runs a single dataStore.edit transaction. The DataStore
 * is taken from the other repository's singleton, so both classes work on one store and see each
 * other's writes. The class is a process-wide singleton reached through getInstance.
 */
package midanix.ridemeter.preferences

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import midanix.ridemeter.models.RideService
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.ACCESS_TOKEN
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.ACCESS_TOKEN_REFRESH_TIME
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.CUSTOM_FARE_COUNT_KEY
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.GPS_SERVICE_BUNDLE_KEY
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.REFRESH_TOKEN
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.CURRENCY_KEY
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.DEFAULT_NAVIGATION_APP
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.DEFAULT_TO_NAVIGATION
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.FLEET_SERIALIZED
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.HAS_SEEN_GLOBAL_SURGE_DIALOG
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.HAS_UPLOADED_FARES
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.HAS_UPLOADED_MIN_FARE
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.IS_AD_FREE_ENABLED
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.IS_METER_PRO_ENABLED
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.IS_NAVIGATION_BLUETOOTH_ENABLED
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.IS_SHARING_WITH_FLEET
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.MINIMUM_FARE_KEY
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.NAVIGATION_MUTE_STATE
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_COUNT
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_DAILY_COUNT
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.RIDE_COUNT
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.SELECTED_FARE_INDEX
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.SELECTED_RIDE_SERVICE_NAME
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.SHOULD_ALWAYS_SHOW_FLEET_TAB
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.SURGE_GLOBAL_MULTIPLIER
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys.UUID_KEY

// This older repository reads the same "shared_prefs" file as repository.DataStoreRepository; a file
// may have only one DataStore in a process, so it takes that one.
private fun Application.getDataStore(): DataStore<Preferences> =
    midanix.ridemeter.repository.DataStoreRepository.run { initialize(this@getDataStore); getInstance().dataStore }

/**
 * The constructor is private, so the only instances are the ones getInstance creates and caches.
 */
class DataStoreRepository private constructor(application: Application) {

    /**
     * This store is shared with the other repository, so values written here reach its readers,
     * and its writes show up in userPreferencesFlow.
     */
    private val dataStore: DataStore<Preferences> = application.getDataStore()
    /**
     * dataStore.data emits a new Preferences snapshot after every committed edit. catch only sees
     * failures while reading that snapshot: it prints them and ends the flow without emitting, so
     * first() then throws NoSuchElementException.
     */
    val userPreferencesFlow: Flow<UserPreferences> = dataStore.data.catch {
        it.printStackTrace()
    }.map {
        // An absent key falls back to the value after its elvis. A fresh install therefore reads
        // rideCount 0, selectedFareIndex -1 and surge multiplier 1.0, with fleet sharing and
        // Bluetooth navigation on and the navigation app set to GOOGLE_MAPS. Keys without an elvis
        // stay null. A stored navigation app name is turned back into the enum with valueOf, which
        // throws IllegalArgumentException if the name matches no NavigationApp constant.
        UserPreferences(
            accessToken = it[ACCESS_TOKEN],
            accessTokenRefreshTime = it[ACCESS_TOKEN_REFRESH_TIME],
            customFareCount = it[CUSTOM_FARE_COUNT_KEY],
            gpsServiceBundleKey = it[GPS_SERVICE_BUNDLE_KEY],
            refreshToken = it[REFRESH_TOKEN],
            rideCount = it[RIDE_COUNT] ?: 0,
            selectedRideServiceName = it[SELECTED_RIDE_SERVICE_NAME],
            isAdFreeEnabled = it[IS_AD_FREE_ENABLED] ?: false,
            rewardedProCount = it[REWARDED_PRO_COUNT] ?: 0,
            rewardedProDailyCount = it[REWARDED_PRO_DAILY_COUNT] ?: 0,
            rewardedProDayResetTimestampMillis = it[REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS],
            currencyKey = it[CURRENCY_KEY],
            linkedSubscriptionToken = it[LINKED_SUBSCRIPTION_TOKEN],
            minimumFareKey = it[MINIMUM_FARE_KEY] ?: false,
            uuidKey = it[UUID_KEY],
            hasUploadedFares = it[HAS_UPLOADED_FARES] ?: false,
            selectedFareIndex = it[SELECTED_FARE_INDEX] ?: (-1),
            isMeterProEnabled = it[IS_METER_PRO_ENABLED] ?: false,
            hasSeenGlobalSurgeDialog = it[HAS_SEEN_GLOBAL_SURGE_DIALOG] ?: false,
            surgeGlobalMultiplier = it[SURGE_GLOBAL_MULTIPLIER] ?: 1.0f,
            isSharingWithFleet = it[IS_SHARING_WITH_FLEET] ?: true,
            shouldAlwaysShowFleetTab = it[SHOULD_ALWAYS_SHOW_FLEET_TAB] ?: false,
            hasUploadedMinFare = it[HAS_UPLOADED_MIN_FARE] ?: false,
            navigationMuteState = it[NAVIGATION_MUTE_STATE] ?: 0,
            isNavigationBluetoothEnabled = it[IS_NAVIGATION_BLUETOOTH_ENABLED] ?: true,
            defaultToNavigation = it[DEFAULT_TO_NAVIGATION] ?: false,
            currentUserProfileId = it[CURRENT_USER_PROFILE_ID],
            defaultNavigationApp = it[DEFAULT_NAVIGATION_APP]?.let { defaultNavigationAppName ->
                NavigationApp.valueOf(defaultNavigationAppName)
            } ?: NavigationApp.GOOGLE_MAPS,
            askWhichNavigationAppToUse = it[ASK_WHICH_NAVIGATION_APP_TO_USE] ?: false,
            fleetJsonString = it[FLEET_SERIALIZED]
        )
    }

    /**
     * Replaces any earlier currency code; there is no check on the format of the string.
     */
    suspend fun setCurrencyCode(currencyCode: String) {
        dataStore.edit { t ->
            t[CURRENCY_KEY] = currencyCode
        }
    }

    /**
     * Overwrites any existing id with a new random version-4 UUID string, so any copy of the old
     * id held elsewhere no longer matches the stored one.
     */
    suspend fun resetUUID(){
        dataStore.edit { t ->
            t[UUID_KEY] = UUID.randomUUID().toString()
        }
    }

    /**
     * Creates the id lazily. If none is stored, it writes one and then reads the flow again, so
     * the returned value is the one the edit committed. checkNotNull throws IllegalStateException
     * if the id is still null after that second read.
     */
    suspend fun getUUID(): String{
        if(userPreferencesFlow.first().uuidKey == null){
            resetUUID()
        }
        return checkNotNull(userPreferencesFlow.first().uuidKey)
    }


    /**
     * Reads one snapshot instead of observing the flow; a missing key reads as false.
     */
    suspend fun getMinimumFareEnabled() =
        userPreferencesFlow.first().minimumFareKey ?: false


    suspend fun setMinimumFareEnabled(enabled: Boolean) {
        dataStore.edit { t ->
            t[MINIMUM_FARE_KEY] = enabled
        }
    }

    suspend fun setIsSharingWithFleet(isSharingWithFleet: Boolean) {
        dataStore.edit { t ->
            t[IS_SHARING_WITH_FLEET] = isSharingWithFleet
        }
    }

    suspend fun setShouldAlwaysShowFleetTab(shouldAlwaysShowFleetTab: Boolean) {
        dataStore.edit { t ->
            t[SHOULD_ALWAYS_SHOW_FLEET_TAB] = shouldAlwaysShowFleetTab
        }
    }

    /**
     * Both counters rise together inside one edit, which DataStore runs as an atomic
     * read-modify-write, so two concurrent increments do not overwrite each other. Missing
     * counters start at 0, so from nothing both become 1.
     */
    suspend fun incrementRewardedProCount() {
        dataStore.edit { t ->
            val oldCount = t[REWARDED_PRO_COUNT] ?: 0
            val dailyChallengeDueCount = t[REWARDED_PRO_DAILY_COUNT] ?: 0

            t[REWARDED_PRO_COUNT] = oldCount + 1
            t[REWARDED_PRO_DAILY_COUNT] = dailyChallengeDueCount + 1
        }
    }

    /**
     * Spending a token moves the two counters in opposite directions: a total of 3 and a daily
     * count of 1 become a total of 2 and a daily count of 2. The total has no floor at zero, so
     * consuming with a total of 0 stores -1.
     */
    suspend fun consumeRewardedProToken() {
        dataStore.edit { t ->
            val oldCount = t[REWARDED_PRO_COUNT] ?: 0
            t[REWARDED_PRO_DAILY_COUNT] = (t[REWARDED_PRO_DAILY_COUNT] ?: 0) + 1
            t[REWARDED_PRO_COUNT] = oldCount - 1
        }
    }


    /**
     * Aggressively set reset time if there previously wasn't a reset timestamp
     * OR if that reset timestamp was in the past.
     */
    suspend fun maybeSetRewardedProDayResetTimestampMillis() {
        // Current wall-clock time in the device's default zone, turned into epoch millis so it can
        // be compared with the stored long.
        val currentDateTime = LocalDateTime.now()
        val currentDateTimeZoned = currentDateTime.atZone(ZoneId.systemDefault())
        val currentDateTimeMillis = currentDateTimeZoned.toInstant().toEpochMilli()
        // The next local midnight, meaning tomorrow's date at 00:00 in the default zone. At 15:30
        // this is 8.5 hours after currentDateTimeMillis.
        val midnightMillis = ZonedDateTime.of(
            currentDateTime.toLocalDate().plusDays(1),
            LocalTime.MIDNIGHT,
            ZoneId.systemDefault()
        ).toInstant().toEpochMilli()

        // Both times are computed before the edit starts. For example, a stored value equal to
        // last night's midnight is below currentDateTimeMillis, so it becomes tonight's midnight.
        // A second call later the same day finds a future value and keeps it. Only the timestamp
        // changes here; this method resets neither counter.
        dataStore.edit { t ->
            t[REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS] = t[REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS]?.let { day ->
                if (day < currentDateTimeMillis) {
                    midnightMillis
                } else {
                    day
                }
            } ?: midnightMillis
        }
    }

    /**
     * Stores the constant's name string, not its ordinal.
     */
    suspend fun setSelectedRideService(rideService: RideService) {
        dataStore.edit { t ->
            t[SELECTED_RIDE_SERVICE_NAME] = rideService.name
        }
    }

    /**
     * There is no range check, and -1 is also what the flow reports when nothing is stored.
     */
    suspend fun setSelectedFareIndex(index: Int) {
        dataStore.edit { t ->
            t[SELECTED_FARE_INDEX] = index
        }
    }

    suspend fun setSubscriptionLinked(purchaseToken: String) {
        dataStore.edit { t ->
            t[LINKED_SUBSCRIPTION_TOKEN] = purchaseToken
        }
    }

    suspend fun setHasUploadedFares(hasUploadedFares: Boolean) {
        dataStore.edit { t ->
            t[HAS_UPLOADED_FARES] = hasUploadedFares
        }
    }

    suspend fun setHasSeenGlobalSurgeDialog(hasSeenGlobalSurgeDialog: Boolean) {
        dataStore.edit { t ->
            t[HAS_SEEN_GLOBAL_SURGE_DIALOG] = hasSeenGlobalSurgeDialog
        }
    }

    suspend fun setHasUploadedMinFare(hasUploadedMinFare: Boolean) {
        dataStore.edit { t ->
            t[HAS_UPLOADED_MIN_FARE] = hasUploadedMinFare
        }
    }

    /**
     * A missing value reads as 1.0 in the flow; no bounds are applied here.
     */
    suspend fun setSurgeGlobalMultiplier(multiplier: Float) {
        dataStore.edit { t ->
            t[SURGE_GLOBAL_MULTIPLIER] = multiplier
        }
    }

    /**
     * Stored as a raw Int; a missing value reads as 0.
     */
    suspend fun setNavigationMuteState(muteState: Int) {
        dataStore.edit { t ->
            t[NAVIGATION_MUTE_STATE] = muteState
        }
    }

    suspend fun setIsNavigationBluetoothEnabled(enabled: Boolean) {
        dataStore.edit { t ->
            t[IS_NAVIGATION_BLUETOOTH_ENABLED] = enabled
        }
    }

    suspend fun setDefaultToNavigation(defaultToNav: Boolean) {
        dataStore.edit { t ->
            t[DEFAULT_TO_NAVIGATION] = defaultToNav
        }
    }


    /**
     * A null id removes the key instead of storing a placeholder, so the flow then reports
     * currentUserProfileId as null again.
     */
    suspend fun setCurrentUserProfileId(id: String?) {
        dataStore.edit { t ->
            if (id == null) t.remove(CURRENT_USER_PROFILE_ID) else t[CURRENT_USER_PROFILE_ID] = id
        }
    }

    /**
     * Saved as the enum name, which userPreferencesFlow parses back with valueOf.
     */
    suspend fun setDefaultNavigationApp(navigationApp: NavigationApp) {
        dataStore.edit { t ->
            t[DEFAULT_NAVIGATION_APP] = navigationApp.name
        }
    }

    suspend fun setAskWhichNavigationAppToUse(askWhichNavigationAppToUse: Boolean) {
        dataStore.edit { t ->
            t[ASK_WHICH_NAVIGATION_APP_TO_USE] = askWhichNavigationAppToUse
        }
    }

    /**
     * A null string removes the key, so fleetJsonString reads as null afterwards.
     */
    suspend fun setFleetSerializedString(fleetSerializedString: String?) {
        dataStore.edit { t ->
            if (fleetSerializedString == null) t.remove(FLEET_SERIALIZED) else t[FLEET_SERIALIZED] = fleetSerializedString
        }
    }

    /**
     * Removes every key in the shared DataStore, including keys written by the other repository
     * that owns it. The UUID goes too, so the next getUUID call generates a new id.
     */
    suspend fun clearAllData(){
        dataStore.edit { t ->
            t.clear()
        }
    }

    companion object {
        private var dataStoreRepository: DataStoreRepository? = null
        /**
         * The first call builds the instance with the given application. Later calls return that
         * same instance and ignore their argument.
         */
        fun getInstance(application: Application): DataStoreRepository {
            if (dataStoreRepository == null) {
                dataStoreRepository =
                    DataStoreRepository(application)
            }
            return checkNotNull(dataStoreRepository)
        }

        /**
         * The string given to each key factory is the name persisted in the store. Changing one
         * leaves values saved under the old name unreachable, and the factory's type must match
         * the type stored under that name.
         */
        object PreferencesKeys {
            val ACCESS_TOKEN = stringPreferencesKey("access_token")
            val ACCESS_TOKEN_REFRESH_TIME = longPreferencesKey("access_token_refresh_time")
            val CURRENT_USER_PROFILE_ID = stringPreferencesKey("current_user_profile_id")
            val CURRENCY_KEY = stringPreferencesKey("currency_key")
            val CUSTOM_FARE_COUNT_KEY = intPreferencesKey("custom_fare_count_key")
            val GPS_SERVICE_BUNDLE_KEY = stringPreferencesKey("gps_service_bundle_key_2")
            val IS_SHARING_WITH_FLEET = booleanPreferencesKey("is_sharing_with_fleet")

            val IS_AD_FREE_ENABLED = booleanPreferencesKey("is_ad_free_enabled")
            val IS_METER_PRO_ENABLED = booleanPreferencesKey("is_meter_pro_enabled")
            val HAS_SEEN_GLOBAL_SURGE_DIALOG = booleanPreferencesKey("has_seen_global_surge_dialog")
            val HAS_UPLOADED_FARES = booleanPreferencesKey("has_uploaded_fares")
            val LINKED_SUBSCRIPTION_TOKEN = stringPreferencesKey("linked_subscription_token")
            val MINIMUM_FARE_KEY = booleanPreferencesKey("minimum_fare_key")
            val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
            val RIDE_COUNT = intPreferencesKey("ride_count")
            val REWARDED_PRO_COUNT = intPreferencesKey("rewarded_pro_count")
            val REWARDED_PRO_DAILY_COUNT = intPreferencesKey("rewarded_pro_daily_count")
            val REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS = longPreferencesKey("rewarded_pro_day_reset_timestamp_millis")
            val SELECTED_RIDE_SERVICE_NAME = stringPreferencesKey("selected_ride_service")
            val SELECTED_FARE_INDEX = intPreferencesKey("selected_fare_index")
            val SURGE_GLOBAL_MULTIPLIER = floatPreferencesKey("surge_global_multiplier")
            val UUID_KEY = stringPreferencesKey("uuid_key")
            val SHOULD_ALWAYS_SHOW_FLEET_TAB = booleanPreferencesKey("should_always_show_fleet_tab")
            val HAS_UPLOADED_MIN_FARE = booleanPreferencesKey("has_uploaded_min_fare")
            val NAVIGATION_MUTE_STATE = intPreferencesKey("navigation_mute_state")
            val IS_NAVIGATION_BLUETOOTH_ENABLED = booleanPreferencesKey("is_navigation_bluetooth_enabled")
            val DEFAULT_TO_NAVIGATION = booleanPreferencesKey("default_to_navigation")
            val ASK_WHICH_NAVIGATION_APP_TO_USE = booleanPreferencesKey("ask_which_navigation_app_to_use")
            val DEFAULT_NAVIGATION_APP = stringPreferencesKey("default_navigation_app")
            val FLEET_SERIALIZED = stringPreferencesKey("fleet")
        }
    }
}
