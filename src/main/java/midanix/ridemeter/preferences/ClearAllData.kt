/*
 * Removes every key and value from the given mutable preferences.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun clearAllData(preferences: MutablePreferences) {
  preferences.clear()
}
