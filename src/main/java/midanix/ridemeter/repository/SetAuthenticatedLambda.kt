/*
 * Sets the authenticated flag in a mutable preferences snapshot to the boolean captured at
 * construction, overwriting the previous value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class SetAuthenticatedLambda(@JvmField val authenticated: Boolean) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.AUTHENTICATED, authenticated)
    }
}
