package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both serializable and parcelable; client_id is read and written under the JSON key "id", and dirty defaults to true.
 */
@Serializable
@Parcelize
data class Trip(
    val meters: Float,
    val endDate: Long,
    val startDate: Long,
    val fareInfo: Fare?,
    val fees: List<Fee>? = emptyList(),
    val discounts: List<Discount>? = emptyList(),
    val trip_wait_intervals: List<WaitInterval>? = emptyList(),
    val encoded_polyline_locations: String?,
    val server_id: Long? = null,
    val dirty: Boolean = true,
    val stripe_checkout_url: String? = null,
    val was_guidance_used: Boolean = false,
    val is_paid: Boolean = false,
    val payment_method: PaymentMethodType? = null,
    val stripe_account_checkout_sessions: StripeCheckoutSession? = null,
    val is_from_trip_estimate: Boolean,
    val receipt_info: ReceiptInfo? = null,
    @SerialName("id")
    val client_id: String,
    val internal_note: String? = null,
    val start_timestamp_tz: String? = null,
    val end_timestamp_tz: String? = null,
) : Parcelable
