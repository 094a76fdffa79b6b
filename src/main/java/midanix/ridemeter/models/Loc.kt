/*
 * A latitude and longitude point with an optional time, both serializable and parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable @Parcelize class Loc(val lat: Double, val lon: Double, val time: Double? = null):Parcelable
