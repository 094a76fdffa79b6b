/*
 * Holds the UI state of one distance tier row: threshold and rate text fields plus a delete
 * button.
 */
package midanix.ridemeter.screens.editcustomfare

import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

data class DistanceTierUi(
  val thresholdField: TextFieldState,
  val rateField: TextFieldState,
  val deleteButton: IconButtonState,
)
