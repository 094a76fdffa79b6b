/*
 * Lets kotlinx.serialization read and write DispatchStatus as a plain string such as "on_trip"
 * rather than the enum constant name. Reading never throws: any unrecognised string, or any
 * exception raised while reading, becomes UNKNOWN. Writing emits the same strings that reading
 * accepts, so every constant survives a round trip, UNKNOWN included.
 */
package midanix.ridemeter.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DispatchStatusSerializer : KSerializer<DispatchStatus> {
    /**
     * Declared as a primitive STRING so formats encode the status as a bare string value, not a
     * structure.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DispatchStatus", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): DispatchStatus {
        // Any exception thrown while reading the string is caught and yields UNKNOWN, so one
        // malformed status does not abort decoding of the enclosing object.
        return try {
            when (decoder.decodeString()) {
                "on_trip" -> DispatchStatus.ON_TRIP
                "picking_up" -> DispatchStatus.PICKING_UP
                "accepted_dispatch" -> DispatchStatus.ACCEPTED_DISPATCH
                "dispatching" -> DispatchStatus.DISPATCHING
                "complete" -> DispatchStatus.COMPLETE
                "cancelled" -> DispatchStatus.CANCELLED
                "unknown" -> DispatchStatus.UNKNOWN
                else -> DispatchStatus.UNKNOWN
            }
        } catch (e: Exception) {
            DispatchStatus.UNKNOWN
        }
    }

    /**
     * Exhaustive when: a new constant must be given a string here, and deserialize must accept it
     * too.
     */
    override fun serialize(encoder: Encoder, value: DispatchStatus) {
        val stringValue = when (value) {
            DispatchStatus.DISPATCHING -> "dispatching"
            DispatchStatus.ACCEPTED_DISPATCH -> "accepted_dispatch"
            DispatchStatus.PICKING_UP -> "picking_up"
            DispatchStatus.ON_TRIP -> "on_trip"
            DispatchStatus.COMPLETE -> "complete"
            DispatchStatus.CANCELLED -> "cancelled"
            DispatchStatus.UNKNOWN -> "unknown"
        }
        encoder.encodeString(stringValue)
    }
}
