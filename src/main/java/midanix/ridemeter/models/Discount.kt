/*
 * Holds one discount as a Parcelable, serializable value, with nullable unit amount and percentage
 * fields plus the person who applied it and when.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class Discount(
    val id: String,
    val type: String,                   // "fixed" or "percentage"
    val unitAmount: Float? = null,
    val percentage: Float? = null,
    val reason: String? = null,
    val appliedBy: String,
    val appliedAt: String,
) : Parcelable {
    /**
     * Nothing here checks type against these constants or against which amount is set, so callers
     * must compare strings themselves.
     */
    companion object {
        const val TYPE_FIXED = "fixed"
        const val TYPE_PERCENTAGE = "percentage"
    }
}
