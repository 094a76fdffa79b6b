/*
 * Saves the chosen ride service through the view model's data store repository and keeps any
 * exception from reaching the caller.
 */
package midanix.ridemeter.screens.startride

import io.sentry.android.core.SentryLogcatAdapter
import midanix.ridemeter.models.RideService

private suspend fun saveSelectedRideService(model: StartRideViewModel, service: RideService) {
    try {
        model.dataStoreRepository.setSelectedRideService(service)
    } catch (e: Exception) {
        SentryLogcatAdapter.w("StartRideViewModel", "Failed to auto-save ride service", e)
    }
}
