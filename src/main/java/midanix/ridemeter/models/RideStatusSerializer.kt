/*
 * Encodes RideStatus as a bare lowercase string and decodes it back, turning any unrecognized or
 * unreadable value into UNKNOWN. RideStatus names this object in its Serializable annotation, so
 * every serialized RideStatus field goes through these mappings.
 */
package midanix.ridemeter.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RideStatusSerializer : KSerializer<RideStatus> {
    /**
     * A primitive string kind makes formats such as JSON write a plain string value, not a
     * structure.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("RideStatus", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: RideStatus,
    ) {
        // Same strings as RideStatus.toString, so encoding then decoding returns the original
        // state for every entry.
        val str =
            when (value) {
                RideStatus.PENDING -> "pending"
                RideStatus.PENDING_PAYMENT -> "pending_payment"
                RideStatus.CONFIRMED -> "confirmed"
                RideStatus.IN_PROGRESS -> "in_progress"
                RideStatus.COMPLETED -> "completed"
                RideStatus.CANCELED -> "canceled"
                RideStatus.UNKNOWN -> "unknown"
            }
        encoder.encodeString(str)
    }

    override fun deserialize(decoder: Decoder): RideStatus =
        try {
            when (decoder.decodeString()) {
                "pending" -> RideStatus.PENDING
                "confirmed" -> RideStatus.CONFIRMED
                "in_progress" -> RideStatus.IN_PROGRESS
                "completed" -> RideStatus.COMPLETED
                "canceled" -> RideStatus.CANCELED
                "pending_payment" -> RideStatus.PENDING_PAYMENT
                "unknown" -> RideStatus.UNKNOWN
                else -> RideStatus.UNKNOWN
            }
        } catch (e: Exception) {
            // If decodeString throws, the exception is swallowed and UNKNOWN is returned, so a bad
            // status value does not fail decoding of the enclosing object.
            RideStatus.UNKNOWN
        }
}
