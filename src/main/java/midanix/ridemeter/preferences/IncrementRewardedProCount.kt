/*
 * Adds one to both the overall and the daily rewarded pro counts in the same preferences edit.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun incrementRewardedProCount(preferences: MutablePreferences) {
  val rewardedProCount = DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_COUNT
  // Missing counts start at 0, so a first call stores 1 in each.
  val currentCount = preferences[rewardedProCount] ?: 0
  preferences[rewardedProCount] = currentCount + 1

  val rewardedProDailyCount = DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_DAILY_COUNT
  val currentDailyCount = preferences[rewardedProDailyCount] ?: 0
  preferences[rewardedProDailyCount] = currentDailyCount + 1
}
