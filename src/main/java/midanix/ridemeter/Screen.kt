/*
 * Declares five serializable singleton objects under one sealed parent, so a `when` over Screen
 * can cover every case.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
sealed class Screen {
  @Serializable data object StartRide : Screen()

  @Serializable data object ScheduledRides : Screen()

  @Serializable data object History : Screen()

  @Serializable data object Support : Screen()

  @Serializable data object FleetManagement : Screen()
}
