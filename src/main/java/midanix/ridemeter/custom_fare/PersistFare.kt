package midanix.ridemeter.custom_fare

import kotlinx.coroutines.flow.first
import midanix.ridemeter.sql.SqliteUtils

/**
 * Saves the fare through the fare repository when the user is logged in and
 * has uploaded fares; otherwise stores it in the local SQLite database.
 */
internal suspend fun EditCustomFareViewModel.persistFare() {
    // Both conditions must hold for a remote save; a logged-out user or one without uploaded fares
    // falls through to SQLite.
    if (supabaseRepository.isLoggedIn()) {
        val userPreferences = dataStoreRepository.userPreferencesFlow.first()
        if (userPreferences.hasUploadedFares) {
            _shouldShowLoading.value = true
            val response = fareRepository.upsertFare(fare)
            if (!response.isSuccessful) {
                _viewEffects.send(EditCustomFareViewModel.ViewEffects.ShowNetworkToast)
            } else {
                _viewEffects.send(EditCustomFareViewModel.ViewEffects.GoBack)
            }
            _shouldShowLoading.value = false
            // Returning here keeps a remote save, even a failed one, from also writing the fare to
            // SQLite.
            return
        }
    }
    SqliteUtils.getInstance().insertFare(fare)
    _viewEffects.send(EditCustomFareViewModel.ViewEffects.GoBack)
}
