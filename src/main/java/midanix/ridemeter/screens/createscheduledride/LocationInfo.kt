package midanix.ridemeter.screens.createscheduledride

/**
 * Data class to hold information about a location
 */
data class LocationInfo(
    val name: String,
    val address: String?,
    val placeId: String?,
    val latitude: Double,
    val longitude: Double
)
