package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun maybeSetRewardedProDayResetTimestampMillis(preferences: MutablePreferences, todayEpochMillis: Long, timestampMidnightTonight: Long) {
  val rewardedProDayResetTimestampMillis = DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_DAY_RESET_TIMESTAMP_MILLIS
  // With no stored reset time the default of 0 lets any positive todayEpochMillis start a new day.
  val currentResetTimestampMillis = preferences[rewardedProDayResetTimestampMillis] ?: 0L
  // Once the stored reset time has passed, start a new day and reset the daily count
  if (todayEpochMillis > currentResetTimestampMillis) {
    // The next reset waits until todayEpochMillis exceeds this midnight value.
    preferences[rewardedProDayResetTimestampMillis] = timestampMidnightTonight
    preferences[DataStoreRepository.Companion.PreferencesKeys.REWARDED_PRO_DAILY_COUNT] = 0
  }
}
