/*
 * A DataStore edit transform that writes only the selected fare index, the same key
 * SetSelectedRideServiceEdit also sets.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSelectedFareIndexEdit(
  private val index: Int,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_FARE_INDEX] = index
  }
}
