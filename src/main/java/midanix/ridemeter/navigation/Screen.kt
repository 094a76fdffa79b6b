/*
 * Serializable sealed set of top-level screens used as navigation routes, each tied to a string
 * resource id.
 */
package midanix.ridemeter.navigation

import kotlinx.serialization.Serializable

import midanix.ridemeter.R

@Serializable
sealed class Screen(private val resourceId: Int) {

    @Serializable
    data object StartRide: Screen(R.string.ride)

    @Serializable
    data object History: Screen(R.string.history)

    @Serializable
    data object FleetManagement: Screen(R.string.fleet)

    @Serializable
    data object Support: Screen(R.string.support)
}
