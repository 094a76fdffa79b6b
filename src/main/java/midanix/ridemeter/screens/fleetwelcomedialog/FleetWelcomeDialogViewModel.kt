/*
 * Drives the welcome dialog. It starts with a Continue button and a Not now button, wires their
 * clicks in init, and on Continue asks for each required permission in turn. A loading flag on the
 * confirm button is set before the requests and cleared after them. Only if every request comes
 * back granted does it notify the repository and run the optional callback passed in through the
 * Factory.
 */
package midanix.ridemeter.screens.fleetwelcomedialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.util.PermissionUtils
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

class FleetWelcomeDialogViewModel(
  private val onPermissionsGranted: (() -> Unit)? = null,
) : BaseViewModel<FleetWelcomeDialogUiState>(
    initialState = FleetWelcomeDialogUiState(
      dialogConfirmButton = ButtonState(
        testTag = "fleet_welcome_dialog_continue_button",
        text = StringWrapper.Resource(R.string.continue_string),
        isEnabled = true,
        isVisible = true,
        isLoading = false,
        style = MeterButtonStyle.Primary,
        onClick = {},
      ),
      dialogDismissButton = TextButtonState(
        testTag = "fleet_welcome_dialog_dismiss_button",
        text = StringWrapper.Resource(R.string.not_now),
        isEnabled = true,
        isVisible = true,
        onClick = {},
      ),
    ),
  ) {
  override val testTag = "fleet_welcome_dialog"

  init {
    // The click handlers need this instance, so they are attached once it exists.
    updateUiState {
      // The null-safe copy keeps a missing button missing, and the dismiss click only navigates
      // back.
      it.copy(
        dialogConfirmButton = it.dialogConfirmButton?.copy(onClick = ::onContinueClicked),
        dialogDismissButton = it.dialogDismissButton?.copy(onClick = { navigateBack() }),
      )
    }
  }

  fun onContinueClicked() {
    viewModelScope.launch {
      updateUiState { state ->
        state.copy(dialogConfirmButton = state.dialogConfirmButton?.copy(isLoading = true))
      }

      permissionRequestRepository.clearPendingPermissionRequests()

      val requiredPermissions = PermissionUtils.getRequiredPermissions()
      var allGranted = true
      // Requests run one at a time, and the first result that is not GRANTED stops the loop, so
      // later permissions are never asked for. An empty list leaves allGranted true.
      for (permission in requiredPermissions) {
        val result = permissionRequestRepository.requestPermission(permission)
        if (result != PermissionResultState.GRANTED) {
          allGranted = false
          break
        }
      }

      if (allGranted) {
        permissionRequestRepository.notifyAllPermissionsGranted()
        onPermissionsGranted?.invoke()
      }

      // This runs whether or not the permissions were granted, so the button leaves its loading
      // state either way.
      updateUiState { state ->
        state.copy(dialogConfirmButton = state.dialogConfirmButton?.copy(isLoading = false))
      }
    }
  }

  // The default provider cannot supply the constructor argument, so this factory passes it in. The
  // cast assumes callers ask for this class.
  class Factory(
    private val onPermissionsGranted: (() -> Unit)?,
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return FleetWelcomeDialogViewModel(onPermissionsGranted) as T
    }
  }
}
