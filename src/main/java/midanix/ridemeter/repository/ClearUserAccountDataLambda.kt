/*
 * Wipes account data from a mutable preferences snapshot in two passes: first a fixed set of
 * profile, token, fleet, hash, identifier, login-time, authentication and onboarding keys, then
 * every key whose name starts with the remote config cache prefix.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class ClearUserAccountDataLambda() {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val userKeys = setOf<Preferences.Key<*>>(
            DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID,
            DataStoreRepository.Companion.PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN,
            DataStoreRepository.Companion.PreferencesKeys.FLEET_SERIALIZED,
            DataStoreRepository.Companion.PreferencesKeys.INTERCOM_USER_HASH,
            DataStoreRepository.Companion.PreferencesKeys.UUID_KEY,
            DataStoreRepository.Companion.PreferencesKeys.FIRST_LOGIN_TIME,
            DataStoreRepository.Companion.PreferencesKeys.AUTHENTICATED,
            DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_CURRENT_STEP,
            DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS
        )

        // Each key is removed on its own; a key that is not present is left alone, so the call
        // also works on a store that is already empty.
        userKeys.forEach { key ->
            preferences.remove(key)
        }

        // Cache keys are matched by name prefix, so a key named remote_config_cache_fares is
        // removed while remote_config_fares stays.
        val remoteConfigCachePrefix = "remote_config_cache_"
        val currentKeys = preferences.asMap().keys
        currentKeys.forEach { prefKey ->
            if (prefKey.name.startsWith(remoteConfigCachePrefix)) {
                preferences.remove(prefKey)
            }
        }
    }
}
