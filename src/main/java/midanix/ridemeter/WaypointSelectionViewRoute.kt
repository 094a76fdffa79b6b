/*
 * Serializable route carrying a private list of place history items.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
internal class WaypointSelectionViewRoute(
  private val placesHistoryItems: PlaceHistoryItemList,
)
