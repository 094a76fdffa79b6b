/*
 * Holds a marker's initials plus a position and a velocity, both as LatLng.
 */
package midanix.ridemeter.screens.fleetnewuserexperience

import com.google.android.gms.maps.model.LatLng

data class PreviewMapRegion(
    val initials: String,
    val location: LatLng,
    val velocity: LatLng,
)
