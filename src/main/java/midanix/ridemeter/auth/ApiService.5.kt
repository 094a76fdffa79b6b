package midanix.ridemeter.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

interface ApiService {

    @Serializable
    data class Fleet(
        val fleet_id: String,
        val join_code: String,
        val name: String?=null,
        val allow_fleet_custom_fares: Boolean,
        val fleet_membership: List<FleetMemberShipWithProfile>
    )

    /**
     * nanos may be absent from the JSON; private currencyCode is still serialized and parcelled.
     */
    @Serializable
    @Parcelize
    data class EstimatedPrice(
        private val currencyCode: String,
        val units: String,
        val nanos: Long?=null,
    ): Parcelable

    /**
     * The private fleet_id is still encoded as the body's key.
     */
    @Serializable
    class FleetIdBody(private val fleet_id: String)

}
