/*
 * A DataStore edit transform that saves the chosen ride service as three preferences in one edit:
 * name, selected fare index and full JSON form.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.json.Json
import midanix.ridemeter.models.RideService

internal class SetSelectedRideServiceEdit(
  private val rideService: RideService,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // The !! throws NullPointerException when serviceName is null, before any key here is written.
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_RIDE_SERVICE_NAME] = rideService.serviceName!!
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_FARE_INDEX] = rideService.selectedFareIndex
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_RIDE_SERVICE_SERIALIZED] =
      Json.encodeToString(RideService.serializer(), rideService)
  }
}
