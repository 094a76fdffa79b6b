/*
 * Immutable state for a welcome dialog; it is changed only by copying it with new button values.
 */
package midanix.ridemeter.screens.fleetwelcomedialog

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

/**
 * The defaults mark it as a dialog with the welcome title, and both buttons stay null unless a
 * caller supplies them.
 */
data class FleetWelcomeDialogUiState(
  override val isDialog: Boolean = true,
  override val dialogTitle: StringWrapper = StringWrapper.Resource(R.string.welcome_to_meter),
  override val dialogConfirmButton: ButtonState? = null,
  override val dialogDismissButton: TextButtonState? = null,
) : BaseUiState
