/*
 * Defines the app's tabs as serializable singleton objects, each holding the string resource id
 * for its label; Support is labelled with the settings string.
 */
package midanix.ridemeter

import androidx.annotation.StringRes

import kotlinx.serialization.Serializable

@Serializable
sealed class Tab(@param:StringRes val resourceId: Int) {
    @Serializable
    data object StartRide : Tab(R.string.rides)

    @Serializable
    data object ScheduledRides : Tab(R.string.scheduled)

    @Serializable
    data object Fleet : Tab(R.string.fleet)

    @Serializable
    data object History : Tab(R.string.history)

    @Serializable
    data object Support : Tab(R.string.settings)

}
