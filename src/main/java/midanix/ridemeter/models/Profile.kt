/*
 * Holds a user profile as one immutable record that can be serialized with kotlinx.serialization
 * and passed between Android components as a Parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

/**
 * Property names are the serialized keys, so renaming one changes the data format; fields with
 * defaults may be missing from the input.
 */
@Serializable
@Parcelize
class Profile(
    val id: String,
    val email: String,
    val phone: String?,
    val full_name: String?,
    val taxi_company_name: String?,
    val has_uploaded_initial_trips: Boolean,
    val is_meter_pro_enabled: Boolean,
    val is_ad_free_enabled: Boolean,
    val fcm_token: String? = null,
    val fcm_tokens: FCMToken? = null,
    val venmo_username: String? = null,
    val driver_realtime_status: ApiService.DriverRealtimeStatus? = null,
    val is_test_account: Boolean = false,
    val profile_photo_url: String? = null,
    val stripe_account: List<ApiService.StripeAccount>? = null,
) : Parcelable
