/*
 * Defines a serializable, parcelable latitude/longitude pair and its conversion to the maps LatLng
 * type.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class Location(val lat: Double, val lon: Double) : Parcelable

fun Location.toLatLng() = LatLng(lat, lon)
