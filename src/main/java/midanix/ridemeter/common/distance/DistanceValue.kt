package midanix.ridemeter.common.distance

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Represents a distance value along with formatting logic.
 *
 * This class is responsible for converting a distance from meters into a formatted
 * string based on the user's unit preference (metric or imperial).
 *
 * @param meters The distance in meters.
 * @param isMetric Whether to use the metric system (kilometers) or imperial (miles).
 */
data class DistanceValue(
    private val meters: Float,
    private val isMetric: Boolean,
) {
    /**
     * Converts the distance to kilometers.
     * @return Distance in kilometers.
     */
    fun toKilometers(): Float {
        // Dividing by 1000 turns metres into kilometres, so 1500 m gives 1.5 km.
        return meters / 1000f
    }

    /**
     * Converts the distance to miles.
     * @return Distance in miles.
     */
    fun toMiles(): Float {
        // One metre is 0.000621371 miles, so 5000 m gives about 3.107 mi.
        return meters * 0.000621371f
    }

    /**
     * Formats the distance into a human-readable [StringWrapper] based on the user's
     * unit preference.
     *
     * @return A [StringWrapper] containing the formatted distance string.
     */
    fun format(): StringWrapper {
        // The unit is fixed when the value is built. The raw float goes to the resource format
        // unrounded.
        return if (isMetric) {
            StringWrapper.fromResource(R.string.distance_km_format, toKilometers())
        } else {
            StringWrapper.fromResource(R.string.distance_mi_format, toMiles())
        }
    }

    companion object
}
