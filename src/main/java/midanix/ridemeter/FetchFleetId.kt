/*
 * Waits for the first fleet that carries a fleet_id and returns that id.
 */
package midanix.ridemeter

import kotlinx.coroutines.flow.first

internal suspend fun FleetService.fetchFleetId(): String? {
  val nonNullFleet = fleetRepository.fleet.first {
    it?.fleet_id != null
  }
  return nonNullFleet?.fleet_id
}
