/*
 * Maps each emitted Preferences snapshot to a UserPreferences value, with one field per stored
 * key. When the upstream emits empty preferences, as catchIOExceptionAsEmpty does after an
 * IOException, every field takes its fallback or null.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.Preferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keys without a fallback stay null when unset. Sharing, the surge dialog, uploaded fares,
 * uploaded minimum fare, the fleet tab and ask-which-app read false when unset. Bluetooth
 * navigation and defaultToNavigation read true. The surge multiplier reads 1.0f, and the mute
 * state reads 4. The navigation app is stored as a constant name and converted with valueOf, so an
 * absent value gives null, while a present one must exactly match a NavigationApp name. For
 * example, an empty snapshot gives surgeGlobalMultiplier 1.0f and defaultNavigationApp null.
 */
internal fun Flow<Preferences>.toUserPreferences(): Flow<UserPreferences> = map { preferences ->
  UserPreferences(
    accessToken = preferences[PreferencesKeys.ACCESS_TOKEN],
    accessTokenRefreshTime = preferences[PreferencesKeys.ACCESS_TOKEN_REFRESH_TIME],
    currentUserProfileId = preferences[PreferencesKeys.CURRENT_USER_PROFILE_ID],
    currencyKey = preferences[PreferencesKeys.CURRENCY_KEY],
    customFareCount = preferences[PreferencesKeys.CUSTOM_FARE_COUNT_KEY],
    gpsServiceBundleKey = preferences[PreferencesKeys.GPS_SERVICE_BUNDLE_KEY],
    isAdFreeEnabled = preferences[PreferencesKeys.IS_AD_FREE_ENABLED],
    isMeterProEnabled = preferences[PreferencesKeys.IS_METER_PRO_ENABLED],
    isSharingWithFleet = preferences[PreferencesKeys.IS_SHARING_WITH_FLEET] ?: false,
    hasSeenGlobalSurgeDialog = preferences[PreferencesKeys.HAS_SEEN_GLOBAL_SURGE_DIALOG] ?: false,
    hasUploadedFares = preferences[PreferencesKeys.HAS_UPLOADED_FARES] ?: false,
    hasUploadedMinFare = preferences[PreferencesKeys.HAS_UPLOADED_MIN_FARE] ?: false,
    linkedSubscriptionToken = preferences[PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN],
    minimumFareKey = preferences[PreferencesKeys.MINIMUM_FARE_KEY],
    refreshToken = preferences[PreferencesKeys.REFRESH_TOKEN],
    rewardedProCount = preferences[PreferencesKeys.REWARDED_PRO_COUNT],
    rewardedProDailyCount = preferences[PreferencesKeys.REWARDED_PRO_DAILY_COUNT],
    rewardedProDayResetTimestampMillis = preferences[PreferencesKeys.REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS],
    rideCount = preferences[PreferencesKeys.RIDE_COUNT],
    selectedRideServiceName = preferences[PreferencesKeys.SELECTED_RIDE_SERVICE_NAME],
    selectedFareIndex = preferences[PreferencesKeys.SELECTED_FARE_INDEX],
    surgeGlobalMultiplier = preferences[PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] ?: 1.0f,
    uuidKey = preferences[PreferencesKeys.UUID_KEY],
    shouldAlwaysShowFleetTab = preferences[PreferencesKeys.SHOULD_ALWAYS_SHOW_FLEET_TAB] ?: false,
    navigationMuteState = preferences[PreferencesKeys.NAVIGATION_MUTE_STATE] ?: 4,
    isNavigationBluetoothEnabled = preferences[PreferencesKeys.IS_NAVIGATION_BLUETOOTH_ENABLED] ?: true,
    defaultToNavigation = preferences[PreferencesKeys.DEFAULT_TO_NAVIGATION] ?: true,
    askWhichNavigationAppToUse = preferences[PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE] ?: false,
    defaultNavigationApp = preferences[PreferencesKeys.DEFAULT_NAVIGATION_APP]?.let(NavigationApp::valueOf),
    fleetJsonString = preferences[PreferencesKeys.FLEET_SERIALIZED],
  )
}
