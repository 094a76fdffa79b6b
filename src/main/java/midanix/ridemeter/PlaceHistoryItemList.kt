/*
 * Serializable wrapper that gives a place-history list one JSON object form.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.PlaceHistoryItem

@Serializable
data class PlaceHistoryItemList(
    val placeHistoryItems: List<PlaceHistoryItem>,
)
