package midanix.ridemeter.fleetengine

import kotlinx.serialization.Serializable

/**
 * Simplified Point model for Android (can be serialized)
 */
@Serializable
data class Point(
    val latitude: Double,
    val longitude: Double
)
