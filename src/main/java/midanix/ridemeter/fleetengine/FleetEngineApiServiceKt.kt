@file:JvmName("FleetEngineApiServiceKt")

package midanix.ridemeter.fleetengine

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Convert Android Location to VehicleLocation for Fleet Engine API
 */
fun Location.toVehicleLocation(): VehicleLocation {
    // The same point fills both supplementalLocation and location. Optional fields stay null when the
    // Location lacks them.
    return VehicleLocation(
        supplementalLocation = Point(
            latitude = this.latitude,
            longitude = this.longitude
        ),
        heading = if (this.hasBearing()) this.bearing.toInt() else null,
        speed = if (this.hasSpeed()) this.speed.toDouble() else null,
        horizontalAccuracy = if (this.hasAccuracy()) this.accuracy.toDouble() else null,
        altitude = if (this.hasAltitude()) this.altitude.toDouble() else null,
        updateTime = getCurrentTimeRFC3339(),
        location = Point(
            latitude = this.latitude,
            longitude = this.longitude
        ),
        supplementalLocationTime = getCurrentTimeRFC3339(),
        supplementalLocationSensor = "CUSTOMER_SUPPLIED_LOCATION",
        supplementalLocationAccuracy = if (this.hasAccuracy()) this.accuracy.toDouble() else null
    )
}

/**
 * Get current timestamp in RFC 3339 format
 */
private fun getCurrentTimeRFC3339(): String {
    // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It must
    // be set to UTC so the literal 'Z' suffix is true, and Locale.US keeps the digits ASCII.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date())
}
