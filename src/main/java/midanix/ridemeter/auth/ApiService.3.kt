package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

interface ApiService {
    /**
     * Property names become the JSON keys, so keep the snake_case; private properties are
     * serialized too.
     */
    @Serializable
    class CreateTripRequestRequest(
        private val fare_info: Fare,
        private val start_location: LatLng,
    )

    @Serializable
    class CreateTripRequestResponse(
        private val trip_request_id: String,
        val trip_request_url: String,
    )

    @Serializable
    class DeleteTripsRequestBody(private val trip_ids: List<String>)

    /**
     * Either list may be null; by default it is sent as JSON null.
     */
    @Serializable
    class DeleteFaresRequestBody(
        private val fare_ids: List<String>?,
        private val fleet_fare_ids: List<String>?,
    )

    @Serializable
    class DispatchRequestBody(
        private val dispatch: DispatchRequestParams,
    )
}
