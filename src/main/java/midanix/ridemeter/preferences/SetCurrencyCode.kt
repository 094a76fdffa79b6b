/*
 * Writes the given currency code string as-is under CURRENCY_KEY, replacing any previous value.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun setCurrencyCode(preferences: MutablePreferences, currencyCode: String) {
  preferences[DataStoreRepository.Companion.PreferencesKeys.CURRENCY_KEY] = currencyCode
}
