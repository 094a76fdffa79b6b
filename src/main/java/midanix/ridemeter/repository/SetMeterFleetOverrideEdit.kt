/*
 * Holds a nullable Boolean and, shaped as a DataStore edit transform, sets or clears the meter
 * fleet override preference.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMeterFleetOverrideEdit(
  private val overrideState: Boolean?,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Null removes the key rather than storing false.
    if (overrideState == null) {
      preferences.remove(DataStoreRepository.Companion.PreferencesKeys.METER_FLEET_OVERRIDE)
    } else {
      preferences[DataStoreRepository.Companion.PreferencesKeys.METER_FLEET_OVERRIDE] = overrideState
    }
  }
}
