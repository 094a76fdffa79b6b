/*
 * Holds the sign-in screen's immutable display state: its title and subtitle text, the phone,
 * email and verification-code field states, and the state of each button and text button, as one
 * BaseUiState value.
 */
package midanix.ridemeter.screens.signin

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * The title, subtitle and back-button flag have defaults, with the back button hidden. Every field
 * and button state must be passed in, so a changed screen is a new copy of this class.
 */
data class SignInUiState constructor(
    val title: StringWrapper = StringWrapper.Resource(R.string.sign_in_welcome_title),
    val subtitle: StringWrapper = StringWrapper.Resource(R.string.sign_in_phone_subtitle),
    val phoneField: TextFieldState,
    val emailField: TextFieldState,
    val verificationCodeField: TextFieldState,
    val sendVerificationCodeButton: ButtonState,
    val verifyButton: ButtonState,
    val togglePhoneEmailButton: ButtonState,
    val googleButton: ButtonState,
    val signupRedirectTextButton: TextButtonState,
    val showAlternativeOptionsTextButton: TextButtonState,
    val privacyPolicyTextButton: TextButtonState,
    val resendCodeTextButton: TextButtonState,
    val isBackButtonVisible: Boolean = false,
) : BaseUiState {
}
