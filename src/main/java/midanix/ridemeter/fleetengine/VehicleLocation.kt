/*
 * Holds one vehicle position report as a serializable value: a required point and update time,
 * plus optional motion, accuracy and supplemental-fix data.
 */
package midanix.ridemeter.fleetengine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only location and updateTime lack defaults, so decoding fails without them; any other absent key
 * becomes null, and SerialName maps the snake_case keys.
 */
@Serializable
data class VehicleLocation(
    val location: Point,
    val heading: Int? = null,
    val speed: Double? = null,
    @SerialName("horizontal_accuracy")
    val horizontalAccuracy: Double? = null,
    val altitude: Double? = null,
    @SerialName("update_time")
    val updateTime: String,
    @SerialName("supplemental_location")
    val supplementalLocation: Point? = null,
    @SerialName("supplemental_location_time")
    val supplementalLocationTime: String? = null,
    @SerialName("supplemental_location_sensor")
    val supplementalLocationSensor: String? = null,
    @SerialName("supplemental_location_accuracy")
    val supplementalLocationAccuracy: Double? = null
)
