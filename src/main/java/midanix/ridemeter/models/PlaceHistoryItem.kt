/*
 * A remembered place that kotlinx.serialization and Parcelable can both carry; fromTripLocation
 * fills it from a TripLocation and leaves both timestamps at the current time.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable
@Parcelize
data class PlaceHistoryItem(
  val id: String,
  val name: String?,
  val placeID: String?,
  val coordinate: ApiService.LatLng,
  val created_at: Long = System.currentTimeMillis(),
  val last_used_at: Long = System.currentTimeMillis(),
  val formattedAddress: String?
): Parcelable {
  companion object {
    fun fromTripLocation(tripLocation: TripLocation): PlaceHistoryItem {
      // With no place id, latitude 1.5 and longitude -2.0 give the id "1.5--2.0", since the minus
      // sign follows the hyphen.
      return PlaceHistoryItem(
        name = tripLocation.name,
        placeID = tripLocation.place_id,
        coordinate = tripLocation.lat_lng,
        formattedAddress = tripLocation.address,
        // Without a place id, the coordinates serve as the id
        id = tripLocation.place_id ?: (tripLocation.lat_lng.latitude.toString() + "-" + tripLocation.lat_lng.longitude.toString())
      )
    }
  }
}
