/*
 * Saves the chosen fare through the view model's data store repository.
 */
package midanix.ridemeter.screens.startride

import io.sentry.android.core.SentryLogcatAdapter
import midanix.ridemeter.models.Fare

private suspend fun saveSelectedFare(model: StartRideViewModel, fare: Fare) {
    try {
        model.dataStoreRepository.setSelectedFare(fare)
    } catch (e: Exception) {
        SentryLogcatAdapter.w("StartRideViewModel", "Failed to auto-save fare", e)
    }
}
