/*
 * Lists the prepayment states and maps each one to and from its lowercase snake_case string;
 * serialization goes through PrePaymentStatusSerializer, which repeats the same table.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable(with = PrePaymentStatusSerializer::class)
enum class PrePaymentStatus {
    UNKNOWN,
    AFTER_TRIP_PAYMENT,
    PRE_PAYMENT_CARD_ON_FILE_WILL_CHARGE,
    PRE_PAYMENT_AUTHORIZED,
    PRE_PAYMENT_CHARGE_FINALIZED;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "PRE_PAYMENT_AUTHORIZED" or any unlisted string
         * falls back to UNKNOWN.
         */
        fun fromString(value: String): PrePaymentStatus = when(value) {
            "after_trip_payment" -> AFTER_TRIP_PAYMENT
            "pre_payment_card_on_file_will_charge" -> PRE_PAYMENT_CARD_ON_FILE_WILL_CHARGE
            "pre_payment_authorized" -> PRE_PAYMENT_AUTHORIZED
            "pre_payment_charge_finalized" -> PRE_PAYMENT_CHARGE_FINALIZED
            "unknown" -> UNKNOWN
            else -> UNKNOWN
        }

        /**
         * The when has no else branch, so a new constant does not compile until it gets a string
         * here.
         */
        fun toString(status: PrePaymentStatus): String = when(status) {
            AFTER_TRIP_PAYMENT -> "after_trip_payment"
            PRE_PAYMENT_CARD_ON_FILE_WILL_CHARGE -> "pre_payment_card_on_file_will_charge"
            PRE_PAYMENT_AUTHORIZED -> "pre_payment_authorized"
            PRE_PAYMENT_CHARGE_FINALIZED -> "pre_payment_charge_finalized"
            UNKNOWN -> "unknown"
        }

    }
}
