/*
 * Reads the selected fare from stored preferences and requests a trip estimate for it. On success
 * it hides the dialog; otherwise it shows an error toast.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import kotlinx.coroutines.flow.first
import midanix.ridemeter.R

internal suspend fun EstimateRidingSheetViewModel.confirmEstimate() {
  val selectedFare = dataStoreRepository.userPreferencesFlow.first().selectedFare
  if (selectedFare == null) {
    sendToast(R.string.error_getting_estimate)
    return
  }
  try {
    isEstimating.value = true
    val estimated = estimateRidingRepository.getEstimatedTrip(selectedFare)
    if (estimated) {
      isEstimateDialogVisible.value = false
    } else {
      sendToast(R.string.error_getting_estimate)
    }
  } finally {
    // Runs even if the request throws, so the loading flag never stays set.
    isEstimating.value = false
  }
}
