/*
 * Reads the current user preferences once and, only when fleet sharing is on, records that the
 * system stopped the fleet service.
 */
package midanix.ridemeter

import kotlinx.coroutines.flow.first
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository

internal suspend fun stopIfSharingWithFleet() {
  val userPreferences = DataStoreRepository.instance.userPreferencesFlow.first()
  if (userPreferences.isSharingWithFleet) {
    AnalyticsRepository.instance.track("fleet_service_stopped_by_system")
  }
}
