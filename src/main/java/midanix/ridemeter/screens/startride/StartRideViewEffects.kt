/*
 * Defines the one-off effects the start-ride screen can emit. The sealed hierarchy under
 * BaseViewEffect lets a when over these subtypes be exhaustive.
 */
package midanix.ridemeter.screens.startride

import midanix.ridemeter.models.Location
import midanix.ridemeter.models.RideService
import midanix.ridemeter.screens.base.BaseViewEffect

sealed class StartRideViewEffects : BaseViewEffect() {
    /**
     * Unlike the other effects with payloads, this is not a data class, so two instances are equal
     * only if identical.
     */
    class StartRideService(
        val location: Location?,
        val selectedRideService: RideService?
    ) : StartRideViewEffects()
    data class NoFaresAvailable(val messageRes: Int, val serviceName: String) : StartRideViewEffects()
    /**
     * Data objects are singletons with no payload, so every emission is the same instance.
     */
    data object RequestLocationSettings : StartRideViewEffects()
    data object ClearResumeRideBundle : StartRideViewEffects()
    data object ShowLocationPermissionsScreen : StartRideViewEffects()
    data class StartFleetSharing(val isPremiumFleet: Boolean) : StartRideViewEffects()
}
