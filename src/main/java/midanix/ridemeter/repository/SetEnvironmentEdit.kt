/*
 * Stores the chosen Environment under the SELECTED_ENVIRONMENT key as its name string rather than
 * the object, replacing any earlier choice.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.models.Environment

internal suspend fun setEnvironmentEdit(preferences: MutablePreferences, environment: Environment) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_ENVIRONMENT] = environment.name
}
