/*
 * Lowers the stored rewarded pro count by one within the caller's preferences edit.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun consumeRewardedProToken(preferences: MutablePreferences) {
  val rewardedProCount = DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_COUNT
  // An absent count starts from 0.
  val currentCount = preferences[rewardedProCount] ?: 0
  preferences[rewardedProCount] = currentCount - 1
}
