/*
 * Resolves environment-dependent values from the Environment stored in user preferences: the app's
 * base domain, a rider trip link built on that domain, and a terminal location id. Each call reads
 * the preference flow's current value once with first(), so switching environments takes effect on
 * the next call without any observer.
 */
package midanix.ridemeter.common.util

import kotlinx.coroutines.flow.first
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.SubscriptionRepository

object EnvironmentUtils {
    suspend fun getMeterAppDomain(): String {
        val env = DataStoreRepository.getInstance().userPreferencesFlow.first().selectedEnvironment
        return when (env) {
            Environment.PRODUCTION -> "https://app.example"
            Environment.STAGING -> "https://staging.app.example"
            // LOCALHOST is the local replacement server (stubs/server) on this machine.
            Environment.LOCALHOST -> "http://127.0.0.1:8765"
        }
    }

    suspend fun getRiderTripUrl(tripId: String): String {
        val fleetRepo = FleetRepository.getInstance()
        // A blank slug becomes null, so a fleet with an empty slug falls back to the generic rider
        // path just as a missing fleet does.
        val slug = fleetRepo.getFleet().first()?.fleet_slug?.ifBlank { null }
        val isPremiumFleetEnabled = SubscriptionRepository.getInstance().isPremiumFleetEnabled.first()
        // Both conditions are needed for the fleet path: slug "north", premium on and trip "42"
        // give "/north/trip/42"; otherwise the result is "/rider/trip/42".
        val urlPath = if(slug != null && isPremiumFleetEnabled) "/$slug/trip/$tripId" else "/rider/trip/$tripId"
        return "${getMeterAppDomain()}${urlPath}"
    }
    suspend fun getStripeTerminalLocationId(): String {
        val env = DataStoreRepository.getInstance().userPreferencesFlow.first().selectedEnvironment
        return when (env) {
            Environment.PRODUCTION -> "YOUR_STRIPE_TERMINAL_LOCATION_ID_PRODUCTION"
            Environment.STAGING -> "YOUR_STRIPE_TERMINAL_LOCATION_ID_STAGING"
            Environment.LOCALHOST -> "YOUR_STRIPE_TERMINAL_LOCATION_ID_STAGING" // add localhost terminal location id here
        }
    }
}
