/*
 * Builds the sign-in screen in Compose from a SignInUiState held by SignInViewModel, rendering it
 * through BaseView as a main body plus a bottom bar. Each field and button is drawn from its own
 * state object in that ui state, so the view model decides which controls appear. One-off effects
 * the view model emits go to effectHandler, which reacts only to the Google sign-in request. The
 * helpers AlternativeOptionsToggle and PrivacyPolicyText take slices of the same state and draw
 * nothing when their text button's isVisible is false.
 */
package midanix.ridemeter.screens.signin

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.safePainterResource
import midanix.ridemeter.screens.base.BackNavigationIcon
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

/**
 * Builds the view model with a factory made from the composition's Context and hands it to
 * BaseView, which passes the current ui state into both successContent and bottomBar. Under the
 * standard viewModel() behaviour, the factory is only used when no instance exists yet for the
 * current ViewModelStoreOwner, so recompositions reuse the same view model.
 */
@Composable
fun SignInScreen(
    navController: NavController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val emailLoginViewModel =
        viewModel<SignInViewModel>(factory = SignInViewModel.Factory(context))

    // Keyed on context, so the handler is rebuilt only when the Context changes and BaseView gets
    // the same lambda across recompositions. Any effect other than LaunchGoogleSignInIntent
    // matches no branch and is ignored.
    val effectHandler: suspend (BaseViewEffect) -> Unit = remember(context) {
        { effect ->
            when (effect) {
                is SignInViewEffects.LaunchGoogleSignInIntent -> {
                    // DEFAULT_SIGN_IN together with requestEmail asks for the account's basic
                    // profile and its email address.
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build()
                    // The client is built from the same options, so the intent's account picker
                    // requests exactly those scopes.
                    val signInIntent = GoogleSignIn.getClient(context, gso).signInIntent
                    context.startActivity(signInIntent) // Launch intent directly

                    Toast.makeText(context, context.getString(R.string.no_google_accounts_found_please_sign_into_one_on_your_device), Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    // The test tag lets UI tests find the screen's root.
    BaseView(
        testTag = "sign_in_screen",
        modifier = modifier,
        viewModel = emailLoginViewModel,
        navController = navController,
        onViewEffect = effectHandler,
        successContent = { uiState ->
            val density = LocalDensity.current
            val showKeyboard = WindowInsets.ime.getBottom(density) > 0
            val context = LocalContext.current
            val alternativeOptionsExpanded = remember { mutableStateOf(false) }

            // Use a Box as the root to allow for different vertical arrangements
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars), // Apply status bar insets
                contentAlignment = Alignment.TopStart
            ) {
                // Back button at the TopStart of the screen
                if (uiState.isBackButtonVisible) {
                    // Box stacks its children, so the back button and the content Column share the
                    // top area instead of being laid out one after the other. The Column is drawn
                    // later, so it sits above the button in drawing order.
                    Box(modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
                        // Receives the view model rather than navController, so the back action
                        // goes through the view model.
                        BackNavigationIcon(emailLoginViewModel)
                    }
                }

                // Main content Column
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp), // Keep padding for content area
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // App logo
                    val image = safePainterResource(context, R.drawable.ic_meter)
                    // safePainterResource returns a nullable painter. When it is null the logo and
                    // its 24dp vertical padding are skipped, and the title becomes the first item
                    // in the column.
                    image?.let { painter ->
                        Image(
                            painter = painter,
                            contentDescription = stringResource(R.string.sign_in_meter_app_logo),
                            modifier = Modifier
                                .padding(vertical = 24.dp)
                                .size(54.dp),
                            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                        )
                    }

                    // Headline and welcome text
                    Text(
                        text = uiState.title.resolve(context),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // Fixed 8dp gap between the headline and the subtitle.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = uiState.subtitle.resolve(context),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    // The sign-up redirect sits between the welcome text and the form, and its own
                    // state controls whether it is shown.
                    TextButtonFromState(uiState.signupRedirectTextButton)

                    // Everything below the redirect is drawn from the same uiState by SignInForm.
                    SignInForm(uiState)
                }
            }
        },
        bottomBar = { uiState ->
            Column(
                modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When the privacy button is hidden, PrivacyPolicyText draws nothing, but the 16dp
                // spacer and the location notice below still appear.
                PrivacyPolicyText(uiState.privacyPolicyTextButton)
                Spacer(modifier = Modifier.height(16.dp))
                // The location-data notice is not tied to any state flag and appears on every
                // render of the bottom bar.
                Text(
                    text = stringResource(R.string.meter_app_collects_and_stores_location_data_to_power_the_digital_taxi_meter_feature_ensuring_accurate_fare_calculation_while_the_taxi_meter_is_running),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * The fields, the resend row, the send and verify buttons and the other sign-in options. Each
 * field and button hides itself by its own state.
 */
@Composable
private fun SignInForm(uiState: SignInUiState) {
    // The 24dp vertical padding separates the form from the sign-up redirect above and from the
    // content that follows.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The three fields are always laid out in this order: phone, email, verification code.
        TextFieldFromState(uiState.phoneField)
        TextFieldFromState(uiState.emailField)
        TextFieldFromState(uiState.verificationCodeField)
        Spacer(modifier = Modifier.height(4.dp))
        // The explanatory prompt is gated on the resend button's own visibility, so the prompt
        // never appears without the button beside it.
        if (uiState.resendCodeTextButton.isVisible) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.sign_in_resend_code_text),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.width(4.dp))
                TextButtonFromState(uiState.resendCodeTextButton)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Both buttons are placed one under the other, and which of them actually shows is decided
        // by their states.
        ButtonFromState(uiState.sendVerificationCodeButton)
        ButtonFromState(uiState.verifyButton)
        Spacer(modifier = Modifier.height(16.dp))
        // The second argument is true when either alternative button is visible, and it only picks
        // the chevron. For example, with the Google button visible and the phone/email toggle
        // hidden, it is true and the icon is ExpandLess with "Hide options".
        AlternativeOptionsToggle(
            uiState.showAlternativeOptionsTextButton,
            uiState.googleButton.isVisible || uiState.togglePhoneEmailButton.isVisible,
        )
        // Each button gets weight 1f with 8dp between them, so when both are shown they split the
        // row width evenly.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ButtonFromState(uiState.togglePhoneEmailButton, modifier = Modifier.weight(1f))
            ButtonFromState(uiState.googleButton, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Draws a centred label between two dividers, or nothing at all when the text button's state is
 * hidden. isVisible only switches the icon and its content description; it does not hide the row.
 */
@Composable
internal fun AlternativeOptionsToggle(
    expandButtonTextButtonState: TextButtonState,
    isVisible: Boolean,
    modifier: Modifier = Modifier
) {
    if (expandButtonTextButtonState.isVisible) {
        Row(
            modifier = modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The two dividers both use weight 1f, so they take equal shares of the width left
            // after the label, which keeps the label centred.
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            )

            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                TextButtonFromState(expandButtonTextButtonState)

                Spacer(Modifier.size(8.dp))

                // If isVisible is true, the chevron points up with "Hide options". If it is false,
                // the chevron points down with "Show options".
                Icon(
                    imageVector = if (isVisible) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (isVisible) "Hide options" else "Show options",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            HorizontalDivider(
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            )
        }
    }
}

/**
 * Draws the fixed "by signing in you agree to our" prefix with the policy link centred beneath it.
 * The whole column is omitted when the state is hidden, so the prefix never appears without the
 * link.
 */
@Composable
internal fun PrivacyPolicyText(
    state: TextButtonState,
    modifier: Modifier = Modifier
) {
    if (state.isVisible) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.by_signing_in_you_agree_to_our),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )

            TextButtonFromState(state)
        }
    }
}
