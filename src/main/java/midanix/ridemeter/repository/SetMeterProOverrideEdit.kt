/*
 * A DataStore edit transform that writes the meter pro override flag, or removes it when given
 * null.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMeterProOverrideEdit(
  private val overrideState: Boolean?,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Removing the key leaves it absent, which is distinct from a stored false.
    if (overrideState == null) {
      preferences.remove(DataStoreRepository.Companion.PreferencesKeys.METER_PRO_OVERRIDE)
    } else {
      preferences[DataStoreRepository.Companion.PreferencesKeys.METER_PRO_OVERRIDE] = overrideState
    }
  }
}
