/*
 * Two stateless composable blocks for the sign-in screen, each taking a SignInUiState and drawing
 * part of it. The first draws the bottom area: the privacy policy link above a centered notice
 * about location data, padded clear of the navigation bar. The second draws the form: three text
 * fields, an optional resend-code row, the send and verify buttons, an alternatives toggle and a
 * row of two alternative sign-in buttons. What each control shows and does comes from the state
 * object passed to it, so changes to the sign-in flow belong in the ui state rather than here.
 */
package midanix.ridemeter.screens.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState

internal object ComposableSingletonsSignInScreen {
    // Bottom section: privacy policy link and location data notice
    internal val `lambda$392549310`: Function3<SignInUiState, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 392549310,
            tracked = false,
            block = @Composable { uiState: SignInUiState ->
                Column(
                    modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.Companion.navigationBars).padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The link comes before the notice, so the 16dp spacer below separates the two
                    // inside the centered column.
                    PrivacyPolicyText(state = uiState.privacyPolicyTextButton)
                    Spacer(modifier = Modifier.height(16.dp))
                    // The column's 24dp side padding and the center alignment keep the long notice
                    // centered as it wraps, without running to the screen edges.
                    Text(
                        text = stringResource(id = R.string.meter_app_collects_and_stores_location_data_to_power_the_digital_taxi_meter_feature_ensuring_accurate_fare_calculation_while_the_taxi_meter_is_running),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        ) as Function3<SignInUiState, Composer, Int, Unit>

    // Sign-in form: input fields, resend option, action buttons and alternative sign-in options
    internal val `lambda$1243511234`: Function3<SignInUiState, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 1243511234,
            tracked = false,
            block = @Composable { uiState: SignInUiState ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // All three fields are composed on every pass in a fixed order, and this block
                    // does not filter them, so their order on screen is set here.
                    TextFieldFromState(textFieldState = uiState.phoneField)
                    TextFieldFromState(textFieldState = uiState.emailField)
                    TextFieldFromState(textFieldState = uiState.verificationCodeField)
                    Spacer(modifier = Modifier.height(4.dp))
                    // The whole row, including its label, is skipped unless the resend button's
                    // state is visible, so the label never appears without the button next to it.
                    if (uiState.resendCodeTextButton.isVisible) {
                        // The row only takes the width of its content, so the align modifier is
                        // what centers the label and button pair in the column.
                        Row(modifier = Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(id = R.string.sign_in_resend_code_text),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            TextButtonFromState(textButtonState = uiState.resendCodeTextButton)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    // The send and verify buttons are both composed in this order, one under the
                    // other, with no check here on which step of sign-in is active.
                    ButtonFromState(buttonState = uiState.sendVerificationCodeButton)
                    ButtonFromState(buttonState = uiState.verifyButton)
                    Spacer(modifier = Modifier.height(16.dp))
                    // The toggle is offered when at least one alternative button is visible. For
                    // example, with Google hidden and the phone/email toggle visible the flag is
                    // true; with both hidden it is false, so there is no toggle with nothing to
                    // reveal.
                    AlternativeOptionsToggle(
                        expandButtonTextButtonState = uiState.showAlternativeOptionsTextButton,
                        isVisible = uiState.googleButton.isVisible || uiState.togglePhoneEmailButton.isVisible,
                    )
                    // Each button has weight 1f, so the two split the row width evenly, less the
                    // 8dp gap between them.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        ButtonFromState(buttonState = uiState.togglePhoneEmailButton, modifier = Modifier.weight(1f))
                        ButtonFromState(buttonState = uiState.googleButton, modifier = Modifier.weight(1f))
                    }
                }
            },
        ) as Function3<SignInUiState, Composer, Int, Unit>
}
