/*
 * Receipt data: a title, metadata titles, line items and a separate total item, all mutable,
 * serializable and Parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ReceiptInfo(var id: String, var line_items: List<ReceiptLineItem>, var metadata_titles: List<String>, var title: String, var total: ReceiptLineItem) :
    Parcelable
