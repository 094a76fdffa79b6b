package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Represents a Stripe checkout session.
 */
@Serializable
@Parcelize
data class StripeCheckoutSession(
    var id: String,

    var is_paid: Boolean,

    var expires_at_seconds: Long,

    var amount_total: Long,

    var currency: String,

    val stripe_checkout_url: String? = null,
) : Parcelable
