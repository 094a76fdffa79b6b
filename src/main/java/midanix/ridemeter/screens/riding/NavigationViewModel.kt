/*
 * Keeps navigation state for the riding screen in a ViewModel, so it survives configuration
 * changes. It holds place history items, exposed through a read-only view, and waypoints reported
 * as arrived, appended in call order. Both are Compose snapshot lists, so composables reading them
 * recompose when they change.
 */
package midanix.ridemeter.screens.riding

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.google.android.libraries.navigation.Waypoint
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.toWaypoint

class NavigationViewModel: ViewModel() {
    init{
        Log.d("NavigationViewModel", "init")
    }
    private val _placeHistoryItems = mutableStateListOf<PlaceHistoryItem>()
    /**
     * Returns the live list typed as read-only; it is not copied, so callers see later changes.
     */
    fun getPlaceHistoryItems(): List<PlaceHistoryItem> = _placeHistoryItems

    /**
     * Arrivals are appended without de-duplication; adding the same waypoint twice stores it
     * twice.
     */
    val arrivedWaypoints = mutableStateListOf<Waypoint>()
    fun addArrivedWaypoint(waypoint: Waypoint) {
        arrivedWaypoints.add(waypoint)
    }
    // PlaceHistoryItem 리스트를 Waypoint 리스트로 변환
    fun getWaypointsForNavigation(): List<Waypoint> {
        // Builds a new list on each call, one waypoint per history item in the same order; an
        // empty history yields an empty list.
        return _placeHistoryItems.map { item->item.toWaypoint() }
    }
}
