/*
 * Serializable route holding a fare and a nullable location, both kept private.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Location

@Serializable
internal class TripEstimateSearchScreenRoute(
  private val fare: Fare,
  private val location: Location?,
)
