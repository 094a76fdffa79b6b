/*
 * Immutable snapshot of stored settings, most nullable so unset values differ from defaults. The
 * chosen ride service and fare are held as JSON strings and decoded on each read by two computed
 * properties.
 */
package midanix.ridemeter.models

import kotlinx.serialization.json.Json

/**
 * The four review fields have defaults, so callers may omit them.
 */
data class UserPreferences(
    val currentUserProfileId: String?,
    val currencyKey: String?,
    val customFareCount: Int?,
    val gpsServiceBundleKey: String?,
    val meterProOverride: Boolean?,
    val meterFleetOverride: Boolean?,
    val isSharingWithFleet: Boolean,
    val linkedSubscriptionToken: String?,
    val minimumFareKey: Boolean,
    val rideCount: Int?,
    val selectedRideServiceName: String?,
    val selectedFareIndex: Int?,
    val selectedRideServiceSerialized: String?,
    val selectedFareSerialized: String?,
    val surgeGlobalMultiplier: Float,
    val uuidKey: String?,
    val navigationMuteState: Int,
    val isNavigationBluetoothEnabled: Boolean,
    val defaultToNavigation: Boolean,
    val askWhichNavigationAppToUse: Boolean,
    val defaultNavigationApp: NavigationApp?,
    val fleetJsonString: String?,
    val isMinimumFareAlwaysOn: Boolean,
    val waitTimeRate: Double,
    val waitTimeRateMinorUnits: Long?,
    val nightMode: Boolean?,
    val gpsAccuracyThreshold: Int,
    val intercomUserHash: String?,
    val selectedEnvironment: Environment,
    val isMetricSystem: Boolean,
    val firstLoginTime: Long?,
    val authenticated: Boolean,
    val hasBeenPromptedForReview: Boolean = false,
    val lastReviewPromptTime: Long = 0,
    val hasCompletedReviewFlow: Boolean = false,
    val reviewPromptCount: Int = 0
) {
    /**
     * Parses the JSON again on every access and returns a fresh object; nothing is cached.
     */
    val selectedRideService: RideService?
        get() = selectedRideServiceSerialized?.let {
            // Any parse exception, such as malformed JSON, yields null, the same as an absent
            // string.
            try { Json.decodeFromString<RideService>(it) } catch(e: Exception) { null }
        }

    val selectedFare: Fare?
        get() = selectedFareSerialized?.let {
            // Like selectedRideService, mismatched or malformed JSON gives null instead of
            // throwing.
            try { Json.decodeFromString<Fare>(it) } catch(e: Exception) { null }
        }
}
