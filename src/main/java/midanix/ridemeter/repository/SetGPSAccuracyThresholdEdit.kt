/*
 * Stores the Int threshold under GPS_ACCURACY_THRESHOLD unchanged; zero or negative values are
 * written with no range check.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setGPSAccuracyThresholdEdit(preferences: MutablePreferences, threshold: Int) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.GPS_ACCURACY_THRESHOLD] = threshold
}
