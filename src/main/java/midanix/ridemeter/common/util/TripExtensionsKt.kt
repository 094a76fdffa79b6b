@file:JvmName("TripExtensionsKt")

package midanix.ridemeter.common.util

import com.google.maps.android.PolyUtil
import midanix.ridemeter.models.Loc
import midanix.ridemeter.models.Trip

/** The route points, decoded from encoded_polyline_locations; empty when the trip has none. */
val Trip.locations: List<Loc>
    get() = encoded_polyline_locations?.let(PolyUtil::decode).orEmpty().map { Loc(it.latitude, it.longitude) }

/**
 * Whether a trip has a plausible distance, duration and average speed.
 */
val Trip.isReal: Boolean
    get() {
        // The dates are treated as seconds here. For 3 km in 1800 s: 30 min, 0.5 h, 6 km/h, which
        // passes.
        val durationMin = (this.endDate - this.startDate) / 60.0
        val distanceKm = this.meters / 1000.0
        val durationHr = durationMin / 60.0
        // A zero or negative duration gives 0 km/h, which fails the 5..120 check.
        val avgKph = if (durationHr > 0) distanceKm / durationHr else 0.0

        return this.meters >= 500f && this.meters <= 1_000_000f &&
               durationMin in 5.0..(12 * 60).toDouble() &&
               avgKph in 5.0..120.0
    }
