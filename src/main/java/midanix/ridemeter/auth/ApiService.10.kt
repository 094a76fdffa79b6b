package midanix.ridemeter.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Profile

interface ApiService {

    /**
     * Property names are the serialized keys, so renaming one changes what is decoded.
     */
    @Serializable
    class ProfileResponse(
        val number_of_trips: Int,
        val user: Profile,
        val subscriptions: List<String>
    )

    @Serializable
    class PostDispatchRequest(private val dispatch: Dispatch)

    /**
     * Both serializable and parcelable, so Leg, Polyline and TravelAdvisory must support both as
     * well.
     */
    @Serializable
    @Parcelize
    data class RouteData(
        val legs: List<Leg>,
        private val distanceMeters: Int,
        private val duration: String,
        val polyline: Polyline,
        val travelAdvisory: TravelAdvisory
    ) : Parcelable
}
