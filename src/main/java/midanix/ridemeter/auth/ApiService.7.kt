package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

interface ApiService {
    @Serializable
    class GetTripsRequest(
        private val cursor: Long?,
        private val limit: Int,
    )

    /**
     * A missing cursor decodes as null, but hasMore has no default, so a response without it fails
     * to decode.
     */
    @Serializable
    class GetTripsResponse(
        val trips: List<midanix.ridemeter.models.Trip>,
        val cursor: Long? = null,
        val hasMore: Boolean,
    )

    @Serializable
    class GetDispatchResponse(
        val dispatches: List<DispatchResponseBody>,
        val cursor: String? = null,
        val hasMore: Boolean,
    )

    /**
     * These property names are the JSON keys, so renaming them changes the wire format.
     */
    @Serializable
    class GetFaresResponse(
        val user_fares: List<Fare>,
        val fleet_owner_fares: List<Fare>,
    )
}
