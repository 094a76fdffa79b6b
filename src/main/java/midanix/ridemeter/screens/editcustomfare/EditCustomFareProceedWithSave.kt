/*
 * Upserts the given fare; a failure sends a network-error toast, while success clears the pending
 * edit and navigates back.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.R
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun EditCustomFareViewModel.performSave(fareToSave: Fare) {
    val response = fareRepository.upsertFare(fareToSave)
    if (response.isSuccessful.not()) {
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.Resource(R.string.network_error)))
    } else {
        fareRepository.clearCurrentFareEdit()
        navigateBack()
    }
    // Runs after either branch, so the alert dialog closes whether or not the save succeeded.
    dismissGeneralAlertDialog()
}
