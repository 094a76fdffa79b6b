/*
 * Deletes the current fare through the repository, then either shows a network-error toast or
 * closes the dialog and navigates back.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun EditCustomFareViewModel.performDeleteFare() {
    // The fare is sent as a one-element set, together with its fleet flag.
    val response = fareRepository.deleteFares(setOf(fare), fare.isFromFleet)
    if (response.isSuccessful.not()) {
        sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.Resource(R.string.network_error)))
        // The dialog is closed on both paths.
        dismissGeneralAlertDialog()
    } else {
        dismissGeneralAlertDialog()
        navigateBack()
    }
}
