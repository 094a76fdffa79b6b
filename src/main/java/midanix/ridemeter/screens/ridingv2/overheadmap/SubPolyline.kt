/*
 * Groups a list of LatLng points with one color value as a polyline piece.
 */
package midanix.ridemeter.screens.ridingv2.overheadmap

import com.google.android.gms.maps.model.LatLng

data class SubPolyline(
    val locationList: List<LatLng>,
    val color: Int
)
