/*
 * Writes the captured currency code string, as given, into the currency preference key of a
 * mutable preferences snapshot.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class SetCurrencyCodeLambda(@JvmField val currencyCode: String) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.CURRENCY_KEY, currencyCode)
    }
}
