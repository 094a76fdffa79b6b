/*
 * Effects for the navigation screen: four stateless commands to start or stop guidance, clear, or
 * continue to the next destination, plus one effect that carries the waypoints to set as
 * destinations.
 */
package midanix.ridemeter.screens.ridingv2.sdknavigation

import com.google.android.libraries.navigation.Waypoint

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class SdkNavigationViewEffect : BaseViewEffect() {
    object MeterNavStartGuidance : SdkNavigationViewEffect()
    object MeterNavStopGuidance : SdkNavigationViewEffect()
    object MeterNavClear : SdkNavigationViewEffect()
    object MeterNavContinueToNextDestination : SdkNavigationViewEffect()

    data class MeterNavSetDestinations(val waypoints: List<Waypoint>) : SdkNavigationViewEffect()
}
