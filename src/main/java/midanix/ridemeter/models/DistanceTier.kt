/*
 * Pairs a distance threshold with a rate; serializable and Android-parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class DistanceTier(
    val threshold: Float,
    val rate: Float
) : Parcelable
