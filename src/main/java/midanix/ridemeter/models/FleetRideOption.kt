/*
 * Carries a ride option's id, fleet id, name and capacity; it is serializable and Parcelable, so
 * it can be passed between components.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class FleetRideOption(
    val id: String,
    val fleet_id: String,
    val name: String,
    val capacity: Int,
) : Parcelable
