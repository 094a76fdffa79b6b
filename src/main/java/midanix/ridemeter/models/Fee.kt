/*
 * Describes one fee line with memo, price and taxable flag; id defaults to null and isTip to
 * false, so callers may omit both.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class Fee(val memo: String,
               val price: Float,
               val taxable: Boolean,
               val id:String?=null, val isTip:Boolean = false):Parcelable
