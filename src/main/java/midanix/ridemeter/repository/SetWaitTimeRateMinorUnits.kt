/*
 * Stores the wait time rate in minor units under its preferences key, replacing any earlier value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setWaitTimeRateMinorUnits(rateMinorUnits: Long) {
    this[DataStoreRepository.Companion.PreferencesKeys.WAIT_TIME_RATE_MINOR_UNITS] = rateMinorUnits
}
