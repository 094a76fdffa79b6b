/*
 * Converts FleetMembershipRole to and from the lowercase strings the API uses, and encodes it as a
 * plain string value. Decoding never throws: an unrecognized string, or any exception raised while
 * reading, falls back to UNKNOWN.
 */
package midanix.ridemeter.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import midanix.ridemeter.api.ApiService.FleetMembershipRole

/**
 * Serializer for FleetMembershipRole enum.
 * Ensures that the enum is always serialized as lowercase string.
 */
object FleetMembershipRoleSerializer : KSerializer<FleetMembershipRole> {
    /**
     * Declared as a STRING primitive, so formats write a bare string rather than a nested object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FleetMembershipRole", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: FleetMembershipRole) {
        val stringValue = when (value) {
            FleetMembershipRole.ADMIN -> "admin"
            FleetMembershipRole.OWNER -> "owner"
            FleetMembershipRole.DRIVER -> "driver"
            FleetMembershipRole.UNKNOWN -> "unknown"
            // No else needed - compiler can verify exhaustiveness
        }
        encoder.encodeString(stringValue)
    }

    override fun deserialize(decoder: Decoder): FleetMembershipRole {
        return try {
            // Matching is exact and case-sensitive, so "Admin" decodes to UNKNOWN and is then
            // encoded back as "unknown".
            when (decoder.decodeString()) {
                "admin" -> FleetMembershipRole.ADMIN
                "owner" -> FleetMembershipRole.OWNER
                "driver" -> FleetMembershipRole.DRIVER
                "unknown" -> FleetMembershipRole.UNKNOWN
                else -> FleetMembershipRole.UNKNOWN // Fallback for any other value
            }
        } catch (e: Exception) {
            FleetMembershipRole.UNKNOWN // Handle parsing errors
        }
    }
}
