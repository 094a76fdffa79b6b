/*
 * Keeps the app's settings in one Preferences DataStore named "shared_prefs", which on first use
 * brings over only the currency and UUID entries from the SharedPreferences file of the same name.
 * One repository object per process is built by initialize and then handed out by instance or
 * getInstance. Each setter runs a single edit transaction, and each one-off getter reads the first
 * snapshot of dataStore.data. userPreferencesFlow wraps the live data, with read errors turned
 * into empty preferences, in DataStoreRepositorySpecialMap. Enums are stored by name and
 * structured values as JSON strings, and these are decoded on read with null or empty fallbacks.
 */
package midanix.ridemeter.repository

import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.screens.onboarding.OnboardingStep
import midanix.ridemeter.screens.onboarding.QuizSelection

/**
 * The constructor is private, so the only way to get an instance is initialize followed by
 * instance or getInstance.
 */
class DataStoreRepository private constructor(application: Application) {
    internal val dataStore = application.dataStore

    companion object {
        /**
         * Volatile lets the unlocked null check in initialize and the read in getInstance see the
         * instance another thread published.
         */
        @Volatile private var INSTANCE: DataStoreRepository? = null
        val instance: DataStoreRepository
            /**
             * The JVM name avoids a clash between this getter, which would otherwise compile to
             * getInstance(), and the getInstance function below.
             */
            @JvmName("instance") get() = getInstance()

        /**
         * The delegate holds one DataStore per process for this name. Migrations run before the
         * first read or edit completes, and the key set limits migration to CURRENCY_KEY and
         * UUID_KEY.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = "shared_prefs",
            produceMigrations = { context ->
                // Since we're migrating from SharedPreferences, add a migration based on the
                // SharedPreferences name
                listOf(SharedPreferencesMigration(context, "shared_prefs", setOf(PreferencesKeys.CURRENCY_KEY.name, PreferencesKeys.UUID_KEY.name)))
            }
        )

        /**
         * Double-checked locking creates the repository once. Later calls do nothing, even when
         * they pass a different Application.
         */
        fun initialize(application: Application) {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = DataStoreRepository(application)
                    }
                }
            }
        }

        fun getInstance(): DataStoreRepository {
            // Callers that run before initialize get an IllegalStateException rather than a null.
            return INSTANCE ?: throw IllegalStateException("DataStoreRepository must be initialized")
        }

        /**
         * The key strings are the names on disk. Changing one, or changing a key's value type,
         * means values saved under the old key are no longer read.
         */
        object PreferencesKeys {
            val NIGHT_MODE = intPreferencesKey("night_mode")
            val CURRENT_USER_PROFILE_ID = stringPreferencesKey("current_user_profile_id")
            val CURRENCY_KEY = stringPreferencesKey("currency_key")
            val CUSTOM_FARE_COUNT_KEY = intPreferencesKey("custom_fare_count_key")
            val GPS_SERVICE_BUNDLE_KEY = stringPreferencesKey("gps_service_bundle_key_2")
            val IS_SHARING_WITH_FLEET = booleanPreferencesKey("is_sharing_with_fleet")
            val ONBOARDING_CURRENT_STEP = stringPreferencesKey("onboarding_current_step")
            val ONBOARDING_QUIZ_SELECTIONS = stringPreferencesKey("onboarding_quiz_selections")

            val LINKED_SUBSCRIPTION_TOKEN = stringPreferencesKey("linked_subscription_token")
            val RIDE_COUNT = intPreferencesKey("ride_count")
            val SELECTED_RIDE_SERVICE_NAME = stringPreferencesKey("selected_ride_service")
            val SELECTED_FARE_INDEX = intPreferencesKey("selected_fare_index")
            val SELECTED_RIDE_SERVICE_SERIALIZED = stringPreferencesKey("selected_ride_service_serialized")
            val SELECTED_FARE_SERIALIZED = stringPreferencesKey("selected_fare_serialized")
            val SURGE_GLOBAL_MULTIPLIER = floatPreferencesKey("surge_global_multiplier")
            val UUID_KEY = stringPreferencesKey("uuid_key")
            val NAVIGATION_MUTE_STATE = intPreferencesKey("navigation_mute_state")
            val IS_NAVIGATION_BLUETOOTH_ENABLED = booleanPreferencesKey("is_navigation_bluetooth_enabled")
            val DEFAULT_TO_NAVIGATION = booleanPreferencesKey("default_to_navigation")
            val ASK_WHICH_NAVIGATION_APP_TO_USE = booleanPreferencesKey("ask_which_navigation_app_to_use")
            val DEFAULT_NAVIGATION_APP = stringPreferencesKey("default_navigation_app")
            val FLEET_SERIALIZED = stringPreferencesKey("fleet")
            val MINIMUM_FARE_ALWAYS_ON = booleanPreferencesKey("minimum_fare_always_on")
            val WAIT_TIME_RATE = doublePreferencesKey("wait_time_rate")
            val WAIT_TIME_RATE_MINOR_UNITS = longPreferencesKey("wait_time_rate_minor_units")
            val GPS_ACCURACY_THRESHOLD = intPreferencesKey("gps_accuracy_threshold")
            val INTERCOM_USER_HASH = stringPreferencesKey("intercom_user_hash")
            val METER_PRO_OVERRIDE = booleanPreferencesKey("meter_pro_override")
            val METER_FLEET_OVERRIDE = booleanPreferencesKey("meter_fleet_override")
            val SELECTED_ENVIRONMENT = stringPreferencesKey("selected_environment")
            val IS_METRIC_SYSTEM = booleanPreferencesKey("is_metric_system")
            val FIRST_LOGIN_TIME = longPreferencesKey("first_login_time")
            val AUTHENTICATED = booleanPreferencesKey("authenticated")
            val NAVIGATION_STOPS = stringPreferencesKey("navigation_stops")
            val HAS_BEEN_PROMPTED_FOR_REVIEW = booleanPreferencesKey("has_been_prompted_for_review")
            val LAST_REVIEW_PROMPT_TIME = longPreferencesKey("last_review_prompt_time")
            val HAS_COMPLETED_REVIEW_FLOW = booleanPreferencesKey("has_completed_review_flow")
            val REVIEW_PROMPT_COUNT = intPreferencesKey("review_prompt_count")
        }
    }

    // Flow for reactive user preferences; DataStoreRepositorySpecialMap maps each snapshot
    @get:JvmName("userPreferencesFlow")
    val userPreferencesFlow: Flow<UserPreferences> = DataStoreRepositorySpecialMap(dataStore.data
        .catch { exception ->
            // On read error, emit empty preferences
            if (exception is IOException) {
                // An IOException while reading becomes one empty snapshot, so collectors see
                // default values and the flow does not fail.
                emit(emptyPreferences())
            } else {
                // Any other exception is rethrown and ends the flow for its collectors.
                throw exception
            }
        }, this)
    /**
     * Returns the same flow object as the property, whose JVM getter was renamed so it does not
     * clash with this function.
     */
    fun getUserPreferencesFlow() = userPreferencesFlow

    suspend fun setCurrencyCode(currencyCode: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.CURRENCY_KEY] = currencyCode
        }
    }

    suspend fun setIsSharingWithFleet(isSharingWithFleet: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_SHARING_WITH_FLEET] = isSharingWithFleet
        }
    }

    suspend fun setOnboardingCurrentStep(step: OnboardingStep) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.ONBOARDING_CURRENT_STEP] = step.name
        }
    }

    /**
     * A missing key gives null. A stored name that no longer matches an OnboardingStep constant
     * makes valueOf throw, and that, like a failed read, is caught and also gives null.
     */
    suspend fun getOnboardingCurrentStep(): OnboardingStep? {
        return try {
            val preferences = dataStore.data.first()
            val stepName = preferences[PreferencesKeys.ONBOARDING_CURRENT_STEP]
            if (stepName != null) OnboardingStep.valueOf(stepName) else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun isOnboarding(): Boolean {
        // Onboarding counts as in progress while any step is stored, so clearOnboardingProgress
        // makes this return false.
        return getOnboardingCurrentStep() != null
    }

    /**
     * True once the stored onboarding step lies past the value-prop steps. With no stored step,
     * for example before onboarding starts or after its progress is cleared, this is false.
     */
    suspend fun hasSeenWelcomeValueProps(): Boolean {
        val step = getOnboardingCurrentStep() ?: return false
        // Enum comparison uses declaration order, so reordering the OnboardingStep constants
        // changes which stored steps return true.
        return step > OnboardingStep.VALUE_PROP_COMMISSION_COMPARISON
    }

    suspend fun setOnboardingQuizSelections(selections: Map<OnboardingStep, QuizSelection>) {
        // JSON object keys must be strings, so each step key is replaced by its enum name before
        // the map is encoded.
        val jsonString =
            Json.encodeToString(
                MapSerializer(String.serializer(), QuizSelection.serializer()),
                selections.mapKeys { it.key.name }
            )
        // Encoding happens before the edit, so a serialization failure throws without writing
        // anything.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS] = jsonString
        }
    }

    suspend fun getOnboardingQuizSelections(): Map<OnboardingStep, QuizSelection> {
        return try {
            val preferences = dataStore.data.first()
            val stored = preferences[PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS]
            // A missing or blank value means no selections have been saved.
            if (stored.isNullOrBlank()) {
                emptyMap()
            } else {
                val names =
                    Json.decodeFromString(
                        MapSerializer(String.serializer(), QuizSelection.serializer()),
                        stored
                    )
                // If any stored key no longer names a step, valueOf throws. The catch then returns
                // an empty map, which discards the valid entries too.
                names.mapKeys { OnboardingStep.valueOf(it.key) }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    suspend fun clearOnboardingProgress() {
        // Removing both keys in one edit means observers never see a step without its selections,
        // or the reverse.
        dataStore.edit { preferences ->
            preferences.remove(PreferencesKeys.ONBOARDING_CURRENT_STEP)
            preferences.remove(PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS)
        }
    }

    // Direct access methods for specific needs
    suspend fun getSelectedFare(): Fare? {
        // Unlike the onboarding getters, a failed read here is not caught and reaches the caller.
        // Only a missing value or a JSON decode failure gives null.
        val preferences = dataStore.data.first()
        return preferences[PreferencesKeys.SELECTED_FARE_SERIALIZED]?.let {
            try {
                Json.decodeFromString(Fare.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun setSelectedRideService(rideService: RideService) {
        dataStore.edit(SetSelectedRideServiceEdit(rideService))
    }

    suspend fun setSelectedFare(fare: Fare?) {
        // Null clears the selected fare.
        if (fare == null) {
            // Only the serialized fare is removed. SELECTED_FARE_INDEX and the surge multiplier
            // stay as they are.
            dataStore.edit { it.remove(PreferencesKeys.SELECTED_FARE_SERIALIZED) }
            return
        }
        // The fare always takes the current global surge, or 1 when none is stored. The caller's
        // Fare object is changed in place before it is encoded.
        val surgeGlobalMultiplier = dataStore.data.first()[PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] ?: 1f
        fare.surge = surgeGlobalMultiplier
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SELECTED_FARE_SERIALIZED] = Json.encodeToString(fare)
        }
    }

    suspend fun setSelectedFareIndex(index: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SELECTED_FARE_INDEX] = index
        }
    }

    /**
     * The multiplier must be stored before the fare is saved again, because setSelectedFare reads
     * it back. For example, 1.5 is written first, then the decoded fare is saved with surge 1.5.
     * In the other order, the old multiplier would overwrite the new one.
     */
    suspend fun setSurgeGlobalMultiplier(multiplier: Float) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] = multiplier
        }
        // With no selected fare, or one that fails to decode, only the multiplier changes.
        getSelectedFare()?.let {
            it.surge = multiplier
            setSelectedFare(it)
        }
    }

    suspend fun setWaitTimeRate(rate: Double) {
        // The double rate and the minor-unit rate below are separate keys, and writing one does
        // not update the other.
        dataStore.edit { preferences -> preferences[PreferencesKeys.WAIT_TIME_RATE] = rate }
    }

    suspend fun setWaitTimeRateMinorUnits(rateMinorUnits: Long) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.WAIT_TIME_RATE_MINOR_UNITS] = rateMinorUnits
        }
    }

    suspend fun setNavigationMuteState(muteState: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.NAVIGATION_MUTE_STATE] = muteState
        }
    }

    suspend fun setIsNavigationBluetoothEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_NAVIGATION_BLUETOOTH_ENABLED] = enabled
        }
    }

    suspend fun setDefaultToNavigation(defaultToNav: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.DEFAULT_TO_NAVIGATION] = defaultToNav
        }
    }

    /**
     * Only the enum name is persisted. It is read back with NavigationApp.valueOf.
     */
    suspend fun setDefaultNavigationApp(navigationApp: NavigationApp) {
        // A NavigationApp constant that is renamed or removed later will no longer match the
        // stored name.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.DEFAULT_NAVIGATION_APP] = navigationApp.name
        }
    }

    suspend fun setAskWhichNavigationAppToUse(askWhichNavigationAppToUse: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE] = askWhichNavigationAppToUse
        }
    }

    /**
     * Null removes the key, so readers see no profile rather than a stored empty value.
     */
    suspend fun setCurrentUserProfileId(id: String?) {
        dataStore.edit { preferences ->
            if (id != null) {
                preferences[PreferencesKeys.CURRENT_USER_PROFILE_ID] = id
            } else {
                preferences.remove(PreferencesKeys.CURRENT_USER_PROFILE_ID)
            }
        }
    }

    suspend fun setFirstLoginTime(timestamp: Long) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.FIRST_LOGIN_TIME] = timestamp
        }
    }

    suspend fun setAuthenticated(authenticated: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.AUTHENTICATED] = authenticated
        }
    }

    suspend fun setHasBeenPromptedForReview(hasBeenPrompted: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.HAS_BEEN_PROMPTED_FOR_REVIEW] = hasBeenPrompted
        }
    }

    suspend fun setLastReviewPromptTime(timestamp: Long) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.LAST_REVIEW_PROMPT_TIME] = timestamp
        }
    }

    suspend fun setHasCompletedReviewFlow(hasCompleted: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.HAS_COMPLETED_REVIEW_FLOW] = hasCompleted
        }
    }

    suspend fun setReviewPromptCount(count: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.REVIEW_PROMPT_COUNT] = count
        }
    }

    /**
     * Null deletes the stored fleet JSON instead of writing an empty string.
     */
    suspend fun setFleetSerializedString(fleetSerializedString: String?) {
        dataStore.edit { preferences ->
            if (fleetSerializedString != null) {
                preferences[PreferencesKeys.FLEET_SERIALIZED] = fleetSerializedString
            } else {
                preferences.remove(PreferencesKeys.FLEET_SERIALIZED)
            }
        }
    }

    /**
     * Despite its name, this is a setter that writes the flag and returns nothing.
     */
    suspend fun isMinimumFareAlwaysOn(alwaysOn: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.MINIMUM_FARE_ALWAYS_ON] = alwaysOn
        }
    }

    suspend fun setNightMode(nightMode: Boolean?) {
        // The Boolean is saved as an AppCompatDelegate mode int, and null means follow the system
        // setting.
        dataStore.edit { preferences ->
            val nightModeInt = convertNightModeBooleanToInt(nightMode)
            preferences[PreferencesKeys.NIGHT_MODE] = nightModeInt
        }
    }

    suspend fun setGPSAccuracyThreshold(threshold: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.GPS_ACCURACY_THRESHOLD] = threshold
        }
    }

    suspend fun setIntercomUserHash(hash: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.INTERCOM_USER_HASH] = hash
        }
    }

    /**
     * Null removes the override, so a missing key can be told apart from an explicit false. The
     * fleet override below works the same way.
     */
    suspend fun setMeterProOverride(overrideState: Boolean?) {
        dataStore.edit { preferences ->
            if (overrideState == null) {
                preferences.remove(PreferencesKeys.METER_PRO_OVERRIDE)
            } else {
                preferences[PreferencesKeys.METER_PRO_OVERRIDE] = overrideState
            }
        }
    }

    suspend fun setMeterFleetOverride(overrideState: Boolean?) {
        dataStore.edit { preferences ->
            if (overrideState == null) {
                preferences.remove(PreferencesKeys.METER_FLEET_OVERRIDE)
            } else {
                preferences[PreferencesKeys.METER_FLEET_OVERRIDE] = overrideState
            }
        }
    }

    /**
     * The environment's enum name is stored; it is read back with Environment.valueOf.
     */
    suspend fun setEnvironment(environment: Environment) {
        // Like the navigation app, this stores only the enum name, so renaming an Environment
        // constant loses the stored selection.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SELECTED_ENVIRONMENT] = environment.name
        }
    }

    /**
     * IOExceptions give an empty snapshot, so a read failure returns null, the same as having no
     * override.
     */
    suspend fun getRemoteConfigOverride(key: String): String? {
        val preferences = dataStore.data
            .catch { exception ->
                if (exception is IOException) {
                    emit(emptyPreferences())
                } else {
                    throw exception
                }
            }
            .first()
        // The stored key is the caller's key with a prefix, so "x" is looked up as
        // "remote_config_override_x".
        return preferences[stringPreferencesKey("remote_config_override_$key")]
    }

    /**
     * The six account-linked keys are removed in one transaction. Other settings, such as
     * AUTHENTICATED, CURRENT_USER_PROFILE_ID, UUID_KEY and the onboarding keys, are kept.
     */
    suspend fun clearUserAccountData() {
        dataStore.edit { preferences ->
            val keysToRemove = listOf(
                PreferencesKeys.IS_SHARING_WITH_FLEET,
                PreferencesKeys.FLEET_SERIALIZED,
                PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN,
                PreferencesKeys.CURRENCY_KEY,
                PreferencesKeys.WAIT_TIME_RATE_MINOR_UNITS,
                PreferencesKeys.MINIMUM_FARE_ALWAYS_ON
            )
            keysToRemove.forEach {
                preferences.remove(it)
            }
        }
    }

    // Night mode is stored as an AppCompatDelegate night mode value
    internal fun convertIntToNightModeBoolean(intValue: Int?): Boolean? {
        // A missing value is treated as follow-system and maps to null. Any other mode int, such
        // as MODE_NIGHT_AUTO_BATTERY, also gives null, so only YES and NO come back as true and
        // false.
        return when (intValue ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> null
            AppCompatDelegate.MODE_NIGHT_YES -> true
            AppCompatDelegate.MODE_NIGHT_NO -> false
            else -> null
        }
    }

    /**
     * The when covers true, false and null with no else, and each value maps back to the same
     * Boolean through convertIntToNightModeBoolean.
     */
    private fun convertNightModeBooleanToInt(booleanValue: Boolean?): Int {
        return when (booleanValue) {
            true -> AppCompatDelegate.MODE_NIGHT_YES
            false -> AppCompatDelegate.MODE_NIGHT_NO
            null -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }

    suspend fun setIsMetricSystem(isMetric: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_METRIC_SYSTEM] = isMetric
        }
    }
}
