/*
 * Stores the global surge multiplier in preferences being edited; an unset key later reads as 1.0.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

internal fun MutablePreferences.applySurgeGlobalMultiplier(multiplier: Float) {
  this[PreferencesKeys.SURGE_GLOBAL_MULTIPLIER] = multiplier
}
