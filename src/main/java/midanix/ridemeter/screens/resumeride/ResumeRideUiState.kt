/*
 * State for the resume-ride screen, with no alert by default and marked as a dialog.
 */
package midanix.ridemeter.screens.resumeride

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog

data class ResumeRideUiState(
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDialog: Boolean = true
) : BaseUiState
