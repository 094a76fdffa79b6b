/*
 * Holds a dispatch point's address, place_id, name and Location; serializable and
 * Android-parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class DispatchLocation(
    val address: String,
    val place_id: String,
    val name: String,
    val dispatch_location: Location
) : Parcelable
