package midanix.ridemeter.repository

import kotlinx.coroutines.flow.first

/** Record first login timestamp if not already set. */
internal suspend fun recordFirstLogin() {
  val dataStore = DataStoreRepository.getInstance()
  val prefs = dataStore.userPreferencesFlow.first()
  // Only the first login time is kept. Later logins never overwrite it.
  if (prefs.firstLoginTime == null) {
    dataStore.setFirstLoginTime(System.currentTimeMillis())
  }
}
