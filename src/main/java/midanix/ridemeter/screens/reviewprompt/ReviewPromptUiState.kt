/*
 * Immutable screen state for the review prompt: it is a dialog by default, hidden until isVisible
 * is true, and its title, buttons and feedback field stay null until set.
 */
package midanix.ridemeter.screens.reviewprompt

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

data class ReviewPromptUiState(
    override val isVisible: Boolean = false,
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper? = null,
    override val dialogDismissButton: TextButtonState? = null,
    override val dialogConfirmButton: ButtonState? = null,
    val reviewStep: ReviewPromptStep = ReviewPromptStep.SATISFACTION_CHECK,
    val feedbackTextField: TextFieldState? = null,
) : BaseUiState
