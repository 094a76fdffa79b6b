/*
 * Serializable route taking a trip string, a tabs flag, and optional riding mode.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.RidingMode

@Serializable
internal class TripOptionsScreenRoute(
  val trip: String,
  val shouldNavigateToTabsAfterClose: Boolean,
  val ridingMode: RidingMode? = null,
)
