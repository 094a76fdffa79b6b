/*
 * Sets the fleet-tab visibility flag on preferences being edited; when the key is absent, the
 * mapping reads it as false.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

internal fun MutablePreferences.applyShouldAlwaysShowFleetTab(
  shouldAlwaysShowFleetTab: Boolean,
) {
  this[PreferencesKeys.SHOULD_ALWAYS_SHOW_FLEET_TAB] = shouldAlwaysShowFleetTab
}
