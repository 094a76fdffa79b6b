/*
 * Writes FleetEngineTripStatus as a plain string using the enum's own name mapping, and reads it
 * back. Any unrecognized or unreadable value yields UNKNOWN instead of failing the decode.
 */
package midanix.ridemeter.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FleetEngineTripStatusSerializer : KSerializer<FleetEngineTripStatus> {
    /**
     * Declared as a primitive string, so formats such as JSON emit a bare string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FleetEngineTripStatus", PrimitiveKind.STRING)

    override fun serialize(
        encoder: Encoder,
        value: FleetEngineTripStatus,
    ) {
        encoder.encodeString(FleetEngineTripStatus.toString(value))
    }

    /**
     * fromString already turns unmatched strings into UNKNOWN, so the catch only handles
     * exceptions thrown by decodeString itself.
     */
    override fun deserialize(decoder: Decoder): FleetEngineTripStatus {
        return try {
            val value = decoder.decodeString()
            FleetEngineTripStatus.fromString(value)
        } catch (e: Exception) {
            // Malformed values fall back to UNKNOWN
            FleetEngineTripStatus.UNKNOWN
        }
    }
}
