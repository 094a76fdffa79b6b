/*
 * Trip place model that kotlinx serializes and Android passes as a Parcelable; only lat_lng is
 * required, while name, place_id and address default to null.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable
@Parcelize
data class TripLocation(
  val name: String? = null,
  val place_id: String? = null,
  val address: String? = null,
  val lat_lng : ApiService.LatLng
) : Parcelable
