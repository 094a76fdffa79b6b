/*
 * Wraps an ordered list of PlaceHistoryItem waypoints as a value: two destinations are equal, and
 * hash alike, when their lists hold equal items in the same order, as List equality defines it.
 */
package midanix.ridemeter.screens.riding

import midanix.ridemeter.models.PlaceHistoryItem

class NavigationDestination(
    val waypoints: List<PlaceHistoryItem>
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavigationDestination) return false

        if (waypoints != other.waypoints) return false

        return true
    }

    override fun hashCode(): Int {
        var result = waypoints.hashCode()
        return result
    }

    override fun toString(): String = buildString {
        append("NavigationDestination(")
        append("waypoints=")
        append(waypoints)
        append(")")
    }
}
