package midanix.ridemeter.start_ride

import midanix.ridemeter.models.RideService
import midanix.ridemeter.preferences.UserPreferences

/**
 * Picks the service saved in preferences, falling back to the first one,
 * and applies the saved fare index if it is in range (otherwise 0).
 */
private suspend fun selectedRideService(list: List<RideService>, preferences: UserPreferences): RideService? {

    val item = list.firstOrNull() { it.serviceName == preferences.selectedRideServiceName } ?: list.firstOrNull()

    // Mutates the chosen list element in place. An empty list returns null and sets nothing.
    item?.apply {
        val selectedOption = preferences.selectedFareIndex ?: 0
        // A saved index of 3 with two options falls back to 0.
        selectedFareIndex = if (selectedOption in 0 until options.size) {
            preferences.selectedFareIndex ?: 0
        } else {0}
    }

    return item
}
