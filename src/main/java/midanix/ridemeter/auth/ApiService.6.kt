package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Profile

interface ApiService {

    @Serializable
    class FleetResponse(
        val fleet: Fleet?,
        val fleet_users: List<Profile>?
    )

    @Serializable
    data class FleetMemberShipWithProfile(
        val fleet_id: String,
        val id: String,
        val profile_id: String,
        val role: FleetMembershipRole,
        val profiles: Profile,
    )

    @Serializable
    enum class FleetMembershipRole {
        /**
         * Constants are serialized by name, so these lowercase spellings are the wire values;
         * renaming one breaks decoding.
         */
        admin,
        owner,
        driver,
    }

    @Serializable
    class GetDispatchPageRequest(
        val cursor: String?,
        val limit: Int,
    )
}
