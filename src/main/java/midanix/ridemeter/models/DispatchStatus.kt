/*
 * Lists the states a dispatch can be in and maps each to and from a lowercase snake_case string;
 * kotlinx serialization goes through DispatchStatusSerializer, which uses the same strings.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable(with = DispatchStatusSerializer::class)
enum class DispatchStatus {
  DISPATCHING,
  ACCEPTED_DISPATCH,
  PICKING_UP,
  ON_TRIP,
  COMPLETE,
  CANCELLED,
  UNKNOWN;

  companion object {
    /**
     * Matching is exact and case-sensitive, so "ON_TRIP", "unknown" or an empty string all fall to
     * UNKNOWN.
     */
    fun fromString(value: String): DispatchStatus {
      return when (value) {
        "on_trip" -> ON_TRIP
        "picking_up" -> PICKING_UP
        "accepted_dispatch" -> ACCEPTED_DISPATCH
        "dispatching" -> DISPATCHING
        "complete" -> COMPLETE
        "cancelled" -> CANCELLED
        else -> UNKNOWN
      }
    }

    /**
     * The when is exhaustive, so adding a constant will not compile until it gets a string here.
     */
    fun toString(status: DispatchStatus): String {
      return when (status) {
        DISPATCHING -> "dispatching"
        ACCEPTED_DISPATCH -> "accepted_dispatch"
        PICKING_UP -> "picking_up"
        ON_TRIP -> "on_trip"
        COMPLETE -> "complete"
        CANCELLED -> "cancelled"
        UNKNOWN -> "unknown"
      }
    }
  }
}
