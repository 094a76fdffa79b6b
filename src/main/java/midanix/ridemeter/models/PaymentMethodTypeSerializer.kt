/*
 * Converts PaymentMethodType to and from lowercase snake_case strings, encoded as a primitive
 * string. Decoding is lenient: unrecognised text or a decoding exception yields UNKNOWN rather
 * than an error, while every constant round-trips.
 */
package midanix.ridemeter.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PaymentMethodTypeSerializer : KSerializer<PaymentMethodType> {
    /**
     * Declaring a primitive STRING kind makes formats such as JSON write a bare string value
     * rather than an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PaymentMethodType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): PaymentMethodType {
        return try {
            // Matching is case-sensitive, so "Cash" falls to the else branch and becomes UNKNOWN.
            when (decoder.decodeString()) {
                "terminal" -> PaymentMethodType.TERMINAL
                "web_link" -> PaymentMethodType.WEB_LINK
                "cash" -> PaymentMethodType.CASH
                "web_link_prepaid" -> PaymentMethodType.WEB_LINK_PREPAID
                "unknown" -> PaymentMethodType.UNKNOWN
                else -> PaymentMethodType.UNKNOWN
            }
        } catch (e: Exception) {
            PaymentMethodType.UNKNOWN
        }
    }

    override fun serialize(encoder: Encoder, value: PaymentMethodType) {
        // This when covers every constant without an else, so a new constant will not compile
        // until it gets a string here.
        val string = when (value) {
            PaymentMethodType.TERMINAL -> "terminal"
            PaymentMethodType.WEB_LINK -> "web_link"
            PaymentMethodType.CASH -> "cash"
            PaymentMethodType.WEB_LINK_PREPAID -> "web_link_prepaid"
            PaymentMethodType.UNKNOWN -> "unknown"
        }
        encoder.encodeString(string)
    }
}
