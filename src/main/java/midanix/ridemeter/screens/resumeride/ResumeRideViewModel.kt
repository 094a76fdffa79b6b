/*
 * Shows a dialog offering to resume or delete an interrupted meter ride when the ride-state store
 * reports an active ride. The init block reads that flag once; resuming hides the dialog and
 * navigates to the riding screen, while deleting swaps in a confirmation dialog. Cancelling that
 * confirmation restores the resume dialog, and confirming clears the stored ride data before
 * hiding it. The Factory builds the view model with the shared RideStateDataStore instance.
 */
package midanix.ridemeter.screens.resumeride

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog

class ResumeRideViewModel(
    private val context: Context,
    private val rideStateDataStore: RideStateDataStore
) : BaseViewModel<ResumeRideUiState>(ResumeRideUiState()) {

    override val testTag: String = "resume_ride"

    /**
     * Kept as a field so cancelling the delete confirmation can show this same dialog again; its
     * dismiss button is labelled delete but only opens the confirmation step.
     */
    private val resumeMeterRideGADialog: GeneralAlertDialog = GeneralAlertDialog(
        titleRes = R.string.resume_meter_ride,
        messageRes = R.string.resume_meter_ride_message,
        isDismissButtonVisible = true,
        isConfirmButtonVisible = true,
        onDismissButtonTapped = ::onDeleteMeterRide,
        dismissButtonStringRes = R.string.delete,
        onConfirmButtonTapped = ::onResumeMeterRide,
        confirmButtonStringRes = R.string.resume,
        testTag = "resume_ride_confirmation_dialog",
    )

    init {
        viewModelScope.launch {
            // first() takes only the flag's current value, so whether the dialog appears is
            // decided once, at creation.
            val hasResumableRide = checkForResumableRide()
            updateUiState {
                it.copy(generalAlertDialog = if (hasResumableRide) resumeMeterRideGADialog else null)
            }
        }
    }

    private suspend fun checkForResumableRide(): Boolean {
        return rideStateDataStore.hasActiveRide.first()
    }

    private fun onResumeMeterRide() {
        updateUiState { it.copy(generalAlertDialog = null) }
        navigateToRoute(RidingFragmentRoute(null, null, useRidingScreenV2 = true))
    }

    private fun onDeleteMeterRide() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.delete_meter_ride,
                    messageRes = R.string.delete_meter_ride_message,
                    isDismissButtonVisible = true,
                    isConfirmButtonDestructive = true,
                    isConfirmButtonVisible = true,
                    onDismissButtonTapped = ::onCancelDeleteMeterRide,
                    dismissButtonStringRes = R.string.cancel,
                    onConfirmButtonTapped = ::onConfirmDeleteMeterRide,
                    confirmButtonStringRes = R.string.delete,
                    testTag = "resume_ride_delete_confirmation_dialog",
                )
            )
        }
    }

    /**
     * The dialog stays visible until clearing finishes, and it is hidden even if clearing failed,
     * because failures are swallowed below.
     */
    private fun onConfirmDeleteMeterRide() {
        viewModelScope.launch {
            clearResumableRideData()
            updateUiState { it.copy(generalAlertDialog = null) }
        }
    }

    private suspend fun clearResumableRideData() {
        try {
            // The remote flag picks the store to clear: true clears the data store's ride and
            // location state, false clears the shared-preferences resume bundle.
            val useRefactorResume = remoteConfigRepository.getBoolean("android_enable_riding_screen_refactor")
            if (useRefactorResume) {
                rideStateDataStore.clearRideAndLocationState()
            } else {
                SharedPreferencesUtils.clearResumeRideBundle(context)
            }
        } catch (e: Exception) {
            // On failure, try to clear both stores
            try {
                rideStateDataStore.clearRideAndLocationState()
            } catch (e2: Exception) {
                // Ignore
            }
            try {
                SharedPreferencesUtils.clearResumeRideBundle(context)
            } catch (e3: Exception) {
                // Ignore
            }
        }
    }

    private fun onCancelDeleteMeterRide() {
        updateUiState { it.copy(generalAlertDialog = resumeMeterRideGADialog) }
    }

    /**
     * modelClass is not checked, so every request returns a ResumeRideViewModel cast to T.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ResumeRideViewModel(
                context = context,
                rideStateDataStore = RideStateDataStore.getInstance(context)
            ) as T
        }
    }
}
