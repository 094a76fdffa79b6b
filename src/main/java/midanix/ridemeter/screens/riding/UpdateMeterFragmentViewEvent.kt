/*
 * Carries one meter update, with its values as ready-to-show strings beside a location, a status
 * string resource and destination stops.
 */
package midanix.ridemeter.screens.riding

import android.location.Location
import androidx.annotation.StringRes
import midanix.ridemeter.models.PlaceHistoryItem

class UpdateMeterFragmentViewEvent(
    private val location: Location?,
    @StringRes private val status: Int,
    val distance: String,
    val totalCost: String,
    val time: String,
    val distanceCost: String,
    val timeCost: String,
    private val taxCost: String,
    val waitCost: String,
    private val destinationLocation: List<PlaceHistoryItem>?
)
