/*
 * Holds one rider record that kotlinx.serialization can encode and Android can parcel; only
 * rider_id and created_at must be given.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class RiderTableRow(
    val rider_id: String,
    val created_at: String,
    val email: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val phone_number: String? = null,
    val fcm_token: String? = null,
) : Parcelable {
    /**
     * Exposes rider_id as the row's identifier.
     */
    fun getId(): String {
        return rider_id
    }
}
