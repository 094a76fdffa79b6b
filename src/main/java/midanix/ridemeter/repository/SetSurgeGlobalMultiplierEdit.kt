/*
 * A DataStore edit transform that stores the global surge multiplier as a Float, written as given
 * with no bounds check.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSurgeGlobalMultiplierEdit(
  private val multiplier: Float,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] = multiplier
  }
}
