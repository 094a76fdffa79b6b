/*
 * Holds the user's preference values as one read-only snapshot, covering tokens, fare, surge,
 * reward, fleet and navigation settings. Nullable properties may carry no value, while the
 * non-null Boolean, Int and Float ones always do.
 */
package midanix.ridemeter.preferences

/**
 * As a data class, equality and hashCode compare every constructor property. A changed setting is
 * expressed through copy with the new value, leaving the original instance unchanged.
 */
data class UserPreferences(
    val accessToken: String?,
    val accessTokenRefreshTime: Long?,
    val currentUserProfileId: String?,
    val currencyKey: String?,
    val customFareCount: Int?,
    val gpsServiceBundleKey: String?,
    val isAdFreeEnabled: Boolean?,
    val isMeterProEnabled: Boolean?,
    val isSharingWithFleet: Boolean,
    val hasSeenGlobalSurgeDialog: Boolean,
    val hasUploadedFares: Boolean,
    val hasUploadedMinFare: Boolean,
    val linkedSubscriptionToken: String?,
    val minimumFareKey: Boolean?,
    val refreshToken: String?,
    val rewardedProCount: Int?,
    val rewardedProDailyCount: Int?,
    val rewardedProDayResetTimestampMillis: Long?,
    val rideCount: Int?,
    val selectedRideServiceName: String?,
    val selectedFareIndex: Int?,
    val surgeGlobalMultiplier: Float,
    val uuidKey: String?,
    val shouldAlwaysShowFleetTab: Boolean,
    val navigationMuteState: Int,
    val isNavigationBluetoothEnabled: Boolean,
    val defaultToNavigation: Boolean,
    val askWhichNavigationAppToUse: Boolean,
    val defaultNavigationApp: NavigationApp?,
    val fleetJsonString: String?
)
