/*
 * Lists trip states and converts each one to and from its exact string name.
 * FleetEngineTripStatusSerializer relies on this mapping, so serialized statuses appear as those
 * names. Any string that matches no name, and null, becomes UNKNOWN.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

/**
 * The custom serializer stands in for the default enum one so that unrecognized names decode to
 * UNKNOWN.
 */
@Serializable(with = FleetEngineTripStatusSerializer::class)
enum class FleetEngineTripStatus {
    NEW,
    ENROUTE_TO_PICKUP,
    ARRIVED_AT_PICKUP,
    ENROUTE_TO_INTERMEDIATE_DESTINATION,
    ARRIVED_AT_INTERMEDIATE_DESTINATION,
    ENROUTE_TO_DROPOFF,
    COMPLETE,
    CANCELED,
    UNKNOWN,
    ;

    companion object {
        /**
         * Matching is case-sensitive, so "new" or "Complete" map to UNKNOWN, as does null.
         */
        fun fromString(value: String?): FleetEngineTripStatus =
            when (value) {
                "NEW" -> NEW
                "ENROUTE_TO_PICKUP" -> ENROUTE_TO_PICKUP
                "ARRIVED_AT_PICKUP" -> ARRIVED_AT_PICKUP
                "ENROUTE_TO_INTERMEDIATE_DESTINATION" -> ENROUTE_TO_INTERMEDIATE_DESTINATION
                "ARRIVED_AT_INTERMEDIATE_DESTINATION" -> ARRIVED_AT_INTERMEDIATE_DESTINATION
                "ENROUTE_TO_DROPOFF" -> ENROUTE_TO_DROPOFF
                "COMPLETE" -> COMPLETE
                "CANCELED" -> CANCELED
                "UNKNOWN" -> UNKNOWN
                else -> UNKNOWN
            }

        /**
         * This when has no else branch, so adding a constant forces a matching string here, and
         * fromString(toString(x)) stays equal to x for every constant.
         */
        fun toString(status: FleetEngineTripStatus): String =
            when (status) {
                NEW -> "NEW"
                ENROUTE_TO_PICKUP -> "ENROUTE_TO_PICKUP"
                ARRIVED_AT_PICKUP -> "ARRIVED_AT_PICKUP"
                ENROUTE_TO_INTERMEDIATE_DESTINATION -> "ENROUTE_TO_INTERMEDIATE_DESTINATION"
                ARRIVED_AT_INTERMEDIATE_DESTINATION -> "ARRIVED_AT_INTERMEDIATE_DESTINATION"
                ENROUTE_TO_DROPOFF -> "ENROUTE_TO_DROPOFF"
                COMPLETE -> "COMPLETE"
                CANCELED -> "CANCELED"
                UNKNOWN -> "UNKNOWN"
            }
    }
}
