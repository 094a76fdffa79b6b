package midanix.ridemeter.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Dispatch

interface ApiService {

    /**
     * Private constructor properties are still serialized, and their snake_case names become the
     * JSON keys as written.
     */
    @Serializable
    class LinkSubscriptionRequest(
        private val product_id: String,
        private val purchase_token: String,
        private val auto_renewing: Boolean
    )

    @Serializable
    class MarkDispatchViewed(
        private val dispatch_id: String,
        private val dispatch: Dispatch
    )

    @Parcelize
    @Serializable
    class Place(
        val place_id: String,
        val description: String,
        val latLng: LatLng? = null
    ) : Parcelable

    @Parcelize
    @Serializable
    data class Polyline(val encodedPolyline: String) : Parcelable

}
