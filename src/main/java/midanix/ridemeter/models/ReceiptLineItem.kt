/*
 * One named receipt amount held as a Long, serializable and Parcelable for use inside ReceiptInfo.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ReceiptLineItem(val name: String, val unitAmount: Long) : Parcelable
