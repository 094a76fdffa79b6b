/*
 * Holds a ride service's fare options and the index of the chosen fare, and can be sent between
 * Android components or serialized.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class RideService(
    val id: Int = 0,
    var selectedFareIndex: Int = 0,
    val name: String,
    var serviceName: String? = null,
    var options: MutableList<Fare> = mutableListOf(),
    val isCustom: Boolean? = false
) : Parcelable {
    /**
     * Returns null rather than throwing when the index is outside options, e.g. index 2 with two
     * fares.
     */
    val selectedFare: Fare?
        get() = if (options.isEmpty() || (selectedFareIndex < 0 || selectedFareIndex >= options.size)) null else options[selectedFareIndex]
}
