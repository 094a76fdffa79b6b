/*
 * Holds one named fee with its currency and whole-number unit amount, both parcelable and
 * serializable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class FeeLineItem(
    val id: String,
    val name: String,
    val currency: String,
    val unitAmount: Long,
) : Parcelable
