/*
 * Writes PrePaymentStatus as one string primitive and reads it back with the same strings as
 * PrePaymentStatus.fromString and toString, so an unexpected value decodes as UNKNOWN rather than
 * failing.
 */
package midanix.ridemeter.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import midanix.ridemeter.models.PrePaymentStatus.*

object PrePaymentStatusSerializer : KSerializer<PrePaymentStatus> {
    // The STRING primitive kind makes formats write the status as a plain string, not by enum
    // constant name.
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PrePaymentStatus", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): PrePaymentStatus {
        // Any exception thrown by decodeString is caught and yields UNKNOWN instead of aborting
        // the surrounding decode.
        return try {
            // Comparison is exact and case-sensitive: "Pre_Payment_Authorized" decodes to UNKNOWN.
            when (decoder.decodeString()) {
                "after_trip_payment" -> AFTER_TRIP_PAYMENT
                "pre_payment_card_on_file_will_charge" -> PRE_PAYMENT_CARD_ON_FILE_WILL_CHARGE
                "pre_payment_authorized" -> PRE_PAYMENT_AUTHORIZED
                "pre_payment_charge_finalized" -> PRE_PAYMENT_CHARGE_FINALIZED
                "unknown" -> UNKNOWN
                else -> UNKNOWN
            }
        } catch (e: Exception) {
            UNKNOWN
        }
    }

    override fun serialize(encoder: Encoder, value: PrePaymentStatus) {
        // These strings must stay identical to PrePaymentStatus.toString; for example, UNKNOWN is
        // written as "unknown" and reads back as UNKNOWN.
        val stringValue = when (value) {
            PrePaymentStatus.AFTER_TRIP_PAYMENT -> "after_trip_payment"
            PrePaymentStatus.PRE_PAYMENT_CARD_ON_FILE_WILL_CHARGE -> "pre_payment_card_on_file_will_charge"
            PrePaymentStatus.PRE_PAYMENT_AUTHORIZED -> "pre_payment_authorized"
            PrePaymentStatus.PRE_PAYMENT_CHARGE_FINALIZED -> "pre_payment_charge_finalized"
            PrePaymentStatus.UNKNOWN -> "unknown"
        }
        encoder.encodeString(stringValue)
    }
}
