/*
 * Enumerates ride lifecycle states, tells whether a state still allows unassigning or canceling,
 * and maps states to and from lowercase strings; serialization uses RideStatusSerializer instead
 * of enum names.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable(with = RideStatusSerializer::class)
enum class RideStatus {
    PENDING,
    PENDING_PAYMENT,
    CONFIRMED,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    UNKNOWN, ;

    /**
     * True only for PENDING, PENDING_PAYMENT and CONFIRMED; IN_PROGRESS, COMPLETED, CANCELED and
     * UNKNOWN give false.
     */
    val isUnassignAllowed: Boolean
        get() =
            when (this) {
                PENDING,
                PENDING_PAYMENT,
                CONFIRMED,
                -> true
                else -> false
            }

    val isCancelAllowed: Boolean
        get() =
            when (this) {
                PENDING,
                PENDING_PAYMENT,
                CONFIRMED,
                -> true
                else -> false
            }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Pending", "unknown" or any other text becomes
         * UNKNOWN rather than throwing.
         */
        fun fromString(value: String): RideStatus =
            when (value) {
                "pending" -> PENDING
                "confirmed" -> CONFIRMED
                "in_progress" -> IN_PROGRESS
                "completed" -> COMPLETED
                "canceled" -> CANCELED
                "pending_payment" -> PENDING_PAYMENT
                else -> UNKNOWN
            }

        /**
         * Inverse of fromString; UNKNOWN gives "unknown", which fromString maps back to UNKNOWN
         * through its else branch.
         */
        fun toString(status: RideStatus): String =
            when (status) {
                PENDING -> "pending"
                PENDING_PAYMENT -> "pending_payment"
                CONFIRMED -> "confirmed"
                IN_PROGRESS -> "in_progress"
                COMPLETED -> "completed"
                CANCELED -> "canceled"
                UNKNOWN -> "unknown"
            }
    }
}
