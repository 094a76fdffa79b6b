/*
 * Returns a deferred edit that writes the service name and fare index together.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

import midanix.ridemeter.models.RideService

fun setSelectedRideServiceEdit(rideService: RideService): suspend (MutablePreferences) -> Unit {
    return {
        // A null serviceName throws when the edit runs, before the fare index is written.
        it[PreferencesKeys.SELECTED_RIDE_SERVICE_NAME] = rideService.serviceName!!
        it[PreferencesKeys.SELECTED_FARE_INDEX] = rideService.selectedFareIndex
    }
}
