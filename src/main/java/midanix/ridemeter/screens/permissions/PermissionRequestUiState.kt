/*
 * Holds what the permission dialog displays: the BaseUiState dialog fields plus an optional
 * rationale icon and text; the defaults describe a hidden dialog with no title or buttons.
 */
package midanix.ridemeter.screens.permissions

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

data class PermissionRequestUiState(
  override val isVisible: Boolean = false,
  override val isDialog: Boolean = true,
  override val dialogTitle: StringWrapper? = null,
  override val dialogConfirmButton: ButtonState? = null,
  override val dialogDismissButton: TextButtonState? = null,
  val rationaleIcon: IconWrapper? = null,
  val rationaleText: StringWrapper? = null
) : BaseUiState
