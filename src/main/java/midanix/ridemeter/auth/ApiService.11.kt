package midanix.ridemeter.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Profile

interface ApiService {

    @Serializable
    class SignInResponse(
        val access_token: String,
        val refresh_token: String,
        val current_user: Profile
    )

    /**
     * Also Parcelable, so it can travel in a Bundle.
     */
    @Parcelize
    @Serializable
    data class SpeedReadingInterval(
        val startPolylinePointIndex: Int,
        val endPolylinePointIndex: Int,
        val speed: String,
    ) : Parcelable

    @Serializable
    class StripeAccount(
        val id: String,
        val stripe_account_id: String,
        val charges_enabled: Boolean,
    )

    @Serializable
    data class RouteResponse(
        val routes: List<RouteData>
    )
}
