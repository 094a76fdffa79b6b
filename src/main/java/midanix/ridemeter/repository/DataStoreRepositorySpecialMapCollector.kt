/*
 * Turns each Preferences value received from upstream into a UserPreferences and passes it to the
 * wrapped downstream collector, one output per input. It reads each field straight from the
 * snapshot by its key, fills defaults for some absent keys, and hands the night mode conversion to
 * the repository it was given. Any exception from these conversions propagates out of emit, and so
 * out of the upstream collect call.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.DataStoreRepository.Companion.PreferencesKeys

/**
 * The type parameter T is only nominal: emit casts every value to Preferences, so the upstream
 * must emit Preferences or a ClassCastException is thrown. The collector and repository are kept
 * for the object's lifetime and used on each emit.
 */
class DataStoreRepositorySpecialMapCollector<T>(
    private val collector: FlowCollector<UserPreferences>,
    private val repository: DataStoreRepository
) : FlowCollector<T> {
    /**
     * Called once per upstream value, in order. It suspends on the downstream emit, so the next
     * upstream value is not handled until the downstream collector returns.
     */
    override suspend fun emit(value: T) {
        // Beyond the defaults listed below, wait time rate falls back to 0.0, last review prompt
        // time to 0L and review prompt count to 0. The night mode value reaches the repository as
        // the raw stored Int, which is null when the key is absent.
        val preferences = value as Preferences
        // Absent keys stay null unless a default is given. Booleans default to false, surge
        // multiplier to 1, mute state to 4, GPS threshold to 50, environment to PRODUCTION, and
        // metric to the Utils default. A stored enum name that matches no constant makes valueOf
        // throw IllegalArgumentException. The minimum fare flag fills both minimumFareKey and
        // isMinimumFareAlwaysOn.
        val userPreferences = UserPreferences(
            currentUserProfileId = preferences[PreferencesKeys.CURRENT_USER_PROFILE_ID],
            currencyKey = preferences[PreferencesKeys.CURRENCY_KEY],
            customFareCount =
                preferences[PreferencesKeys.CUSTOM_FARE_COUNT_KEY],
            gpsServiceBundleKey = preferences[PreferencesKeys.GPS_SERVICE_BUNDLE_KEY],
            meterProOverride = preferences[PreferencesKeys.METER_PRO_OVERRIDE],
            meterFleetOverride =
                preferences[PreferencesKeys.METER_FLEET_OVERRIDE],
            isSharingWithFleet = preferences[PreferencesKeys.IS_SHARING_WITH_FLEET] ?: false,
            linkedSubscriptionToken = preferences[PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN],
            rideCount = preferences[PreferencesKeys.RIDE_COUNT],
            selectedRideServiceName =
                preferences[PreferencesKeys.SELECTED_RIDE_SERVICE_NAME],
            selectedFareIndex = preferences[PreferencesKeys.SELECTED_FARE_INDEX],
            selectedRideServiceSerialized = preferences[PreferencesKeys.SELECTED_RIDE_SERVICE_SERIALIZED],
            selectedFareSerialized = preferences[PreferencesKeys.SELECTED_FARE_SERIALIZED],
            surgeGlobalMultiplier = preferences[PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] ?: 1F,
            uuidKey = preferences[PreferencesKeys.UUID_KEY],

            // Default value is 4
            navigationMuteState = preferences[PreferencesKeys.NAVIGATION_MUTE_STATE] ?: 4,
            isNavigationBluetoothEnabled = preferences[PreferencesKeys.IS_NAVIGATION_BLUETOOTH_ENABLED] ?: false,
            defaultToNavigation = preferences[PreferencesKeys.DEFAULT_TO_NAVIGATION] ?: false,
            askWhichNavigationAppToUse = preferences[PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE] ?: false,
            defaultNavigationApp = preferences[PreferencesKeys.DEFAULT_NAVIGATION_APP]?.let { NavigationApp.valueOf(it) },

            fleetJsonString = preferences[PreferencesKeys.FLEET_SERIALIZED],
            minimumFareKey = preferences[PreferencesKeys.MINIMUM_FARE_ALWAYS_ON] ?: false,
            isMinimumFareAlwaysOn = preferences[PreferencesKeys.MINIMUM_FARE_ALWAYS_ON] ?: false,
            waitTimeRate = preferences[PreferencesKeys.WAIT_TIME_RATE] ?: 0.0,
            waitTimeRateMinorUnits = preferences[PreferencesKeys.WAIT_TIME_RATE_MINOR_UNITS],

            nightMode = repository.convertIntToNightModeBoolean(preferences[PreferencesKeys.NIGHT_MODE]),
            gpsAccuracyThreshold = preferences[PreferencesKeys.GPS_ACCURACY_THRESHOLD] ?: 50,
            intercomUserHash = preferences[PreferencesKeys.INTERCOM_USER_HASH],
            selectedEnvironment = preferences[PreferencesKeys.SELECTED_ENVIRONMENT]?.let { Environment.valueOf(it) } ?: Environment.PRODUCTION,
            isMetricSystem = preferences[PreferencesKeys.IS_METRIC_SYSTEM] ?: Utils.isMetricSystemDefault(),
            firstLoginTime = preferences[PreferencesKeys.FIRST_LOGIN_TIME],
            authenticated = preferences[PreferencesKeys.AUTHENTICATED] ?: false,
            hasBeenPromptedForReview = preferences[PreferencesKeys.HAS_BEEN_PROMPTED_FOR_REVIEW] ?: false,
            lastReviewPromptTime = preferences[PreferencesKeys.LAST_REVIEW_PROMPT_TIME] ?: 0L,
            hasCompletedReviewFlow = preferences[PreferencesKeys.HAS_COMPLETED_REVIEW_FLOW] ?: false,
            reviewPromptCount = preferences[PreferencesKeys.REVIEW_PROMPT_COUNT] ?: 0
        )
        // Emits a fresh UserPreferences for every snapshot, even when none of the keys read here
        // changed since the previous one.
        collector.emit(userPreferences)
    }
}
