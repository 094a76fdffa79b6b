/*
 * Serializable snapshot of ride progress; every field has a default, so an empty object or a
 * partial payload still decodes.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable
data class RideState(
    val elapsedTimeBeforeCurrent: Long = 0,
    val waitIntervals: List<WaitInterval> = emptyList(),
    val wasGuidanceUsed: Boolean = false,
    val navigationStops: List<PlaceHistoryItem> = emptyList(),
    val midRideFees: List<FeeLineItem> = emptyList(),
)
