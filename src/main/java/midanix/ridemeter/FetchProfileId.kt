/*
 * Suspends until user preferences hold a current profile id, skipping earlier emissions without
 * one, then returns it.
 */
package midanix.ridemeter

import kotlinx.coroutines.flow.first
import midanix.ridemeter.repository.DataStoreRepository

internal suspend fun DataStoreRepository.fetchProfileId(): String? {
  val nonNullProfileId =
    userPreferencesFlow.first {
      it.currentUserProfileId != null
    }

  return nonNullProfileId.currentUserProfileId
}
