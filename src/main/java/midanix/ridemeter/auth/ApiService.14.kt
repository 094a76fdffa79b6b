package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.Trip

interface ApiService {

    /**
     * The private fare is still serialized, under the key "fare".
     */
    @Serializable
    class UpsertFareRequestBody(private val fare: Fare)

    @Serializable
    class UserResponse(val user: Profile)

    @Serializable
    class UploadTripsRequest(private val trips: List<Trip>)

    /**
     * A response without a routes field still decodes, since routes defaults to null.
     */
    @Serializable
    class UploadTripResponse(
        val trip: Trip,
        val routes: List<RouteData>? = null
    )
}
