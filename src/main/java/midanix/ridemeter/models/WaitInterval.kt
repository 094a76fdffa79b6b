/*
 * Describes one wait period with start and end seconds and a per-minute cost, usable as serialized
 * data or a Parcelable; only its end time is mutable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class WaitInterval(
    val id: String,
    val start_time_seconds: Int,
    var end_time_seconds: Int,
    val wait_cost_per_minute: Float
) : Parcelable
