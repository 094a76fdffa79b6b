package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Trip

interface ApiService {

    /**
     * Property names become the JSON keys, so keep the snake_case. Private vals are still
     * serialized.
     */
    @Serializable
    class UpdateProfileRequestBody(
        private val email: String?,
        private val full_name: String?,
        private val taxi_company_name: String?,
        private val is_meter_pro_enabled: Boolean?,
        private val is_ad_free_enabled: Boolean?,
        private val fcm_token: String? = null,
        private val venmo_username: String? = null
    )

    @Serializable
    class UpdateFleetLocationBody(
        private val latitude: Double?,
        private val longitude: Double?,
        private val is_available: Boolean?
    )



    /**
     * Serializes as an object with the trip nested under a "trip" key.
     */
    @Serializable
    class UploadTripRequest(private val trip: Trip)
}
