/*
 * Replaces the stored identifier with a new random UUID string, discarding the old one.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

@Suppress("unused")
internal fun resetUUID(preferences: MutablePreferences) {
  preferences[DataStoreRepository.Companion.PreferencesKeys.UUID_KEY] = UUID.randomUUID().toString()
}
