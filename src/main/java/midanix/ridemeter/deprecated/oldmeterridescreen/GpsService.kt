package midanix.ridemeter.deprecated.oldmeterridescreen

import midanix.ridemeter.models.Trip

/**
 * Plausibility check: between 500 m and 1000 km, between 5 min and 12 h, and an average of 5 to
 * 120 km/h. A zero-length trip gets speed 0 and fails.
 */
fun isTripReal(trip: Trip): Boolean {
    val minutes = (trip.endDate - trip.startDate) / 60.0
    val hours = minutes / 60.0
    val kilometers = trip.meters / 1000.0
    val kilometersPerHour = if (hours > 0) kilometers / hours else 0.0

    return trip.meters >= 500f &&
        trip.meters <= 1_000_000f &&
        minutes >= 5.0 && minutes <= 60.0 * 12.0 && // In minutes
        kilometersPerHour >= 5.0 && kilometersPerHour <= 120.0 // In kilometers per hour
}
