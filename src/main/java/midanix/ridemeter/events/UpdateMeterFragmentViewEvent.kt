/*
 * Carries one meter update as preformatted text for distance, time and each cost. The location and
 * status fields stay private to the event.
 */
package midanix.ridemeter.events

import android.location.Location

class UpdateMeterFragmentViewEvent(
    private val location: Location?,
    private val status: Int,
    val distance: String,
    val totalCost: String,
    val time: String,
    val distanceCost: String,
    val timeCost: String,
    val taxCost: String,
    val tollCost: String
)
