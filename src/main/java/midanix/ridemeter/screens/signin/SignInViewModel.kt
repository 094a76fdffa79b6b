/*
 * Runs the sign-in screen, which offers a one-time code sent by phone or email, plus Google
 * sign-in through Credential Manager, with every request going through the Supabase auth client
 * held by the repository. Private MutableStateFlows hold the typed values, their validity and the
 * mode flags. A combine in the second init block rebuilds the whole SignInUiState whenever any of
 * them changes, and it wires field callbacks back into those flows and button clicks to the public
 * handlers. The handlers launch coroutines in viewModelScope that call the repository. On success
 * they switch to code entry; on failure they funnel into handleAuthError, which clears spinners
 * and can reveal a signup redirect.
 */
package midanix.ridemeter.screens.signin

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import midanix.ridemeter.OnboardingScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState
import midanix.ridemeter.screens.onboarding.OnboardingStep

/**
 * Builds the state shown before the combine first emits. The combine replaces the text fields
 * outright, but it only copies the buttons, so the test tags, styles, icons and any text set here
 * persist for them. Every onClick here is an empty placeholder until the combine wires in the real
 * handlers. Only the phone field starts visible, and sending starts disabled.
 */
private fun createInitialSignInUiState(): SignInUiState = SignInUiState(
    phoneField = TextFieldState.create(
        testTag = "phone_text_field",
        value = "",
        onValueChange = {},
        label = StringWrapper.fromResource(R.string.sign_in_phone_number_label),
    ),
    emailField = TextFieldState.create(
        testTag = "email_text_field",
        value = "",
        onValueChange = {},
        label = StringWrapper.fromResource(R.string.sign_in_email_address_label),
    ).copy(isVisible = false),
    verificationCodeField = TextFieldState.create(
        testTag = "verification_code_text_field",
        value = "",
        onValueChange = {},
        label = StringWrapper.fromResource(R.string.sign_in_verification_code_label),
    ).copy(isVisible = false),
    sendVerificationCodeButton = ButtonState(
        testTag = "send_verification_code_button",
        text = StringWrapper.fromResource(R.string.sign_in_send_verification_code),
        isEnabled = false,
        isLoading = false,
        onClick = {},
    ),
    verifyButton = ButtonState(
        testTag = "verify_button",
        text = StringWrapper.fromResource(R.string.sign_in_verify_button),
        isVisible = false,
        isEnabled = false,
        isLoading = false,
        onClick = {},
    ),
    togglePhoneEmailButton = ButtonState(
        testTag = "toggle_email_phone_button",
        text = StringWrapper.fromResource(R.string.sign_in_email_button),
        isEnabled = true,
        isLoading = false,
        style = MeterButtonStyle.Secondary,
        icon = IconWrapper.fromVector(Icons.Default.Email),
        onClick = {},
    ),
    googleButton = ButtonState(
        testTag = "google_sign_in_button",
        text = StringWrapper.fromResource(R.string.sign_in_google_button),
        isEnabled = true,
        isLoading = false,
        style = MeterButtonStyle.Secondary,
        icon = IconWrapper.fromResource(R.drawable.ic_google_icon),
        onClick = {},
    ),
    signupRedirectTextButton = TextButtonState(
        testTag = "signup_redirect_text_button",
        text = StringWrapper.fromResource(R.string.sign_in_tap_here),
        isVisible = false,
        isEnabled = true,
        onClick = {},
    ),
    showAlternativeOptionsTextButton = TextButtonState(
        testTag = "show_alternative_options_text_button",
        text = StringWrapper.fromResource(R.string.sign_in_email_button),
        isVisible = true,
        isEnabled = true,
        onClick = {},
    ),
    privacyPolicyTextButton = TextButtonState(
        testTag = "privacy_policy_text_button",
        text = StringWrapper.fromResource(R.string.privacy_policy_and_terms_of_service),
        isVisible = true,
        isEnabled = true,
        onClick = {},
    ),
    resendCodeTextButton = TextButtonState(
        testTag = "resend_code_text_button",
        text = StringWrapper.fromResource(R.string.sign_in_resend_code_button),
        isVisible = false,
        isEnabled = true,
        onClick = {},
    ),
)

/**
 * Receives its dependencies through the constructor so tests can pass fakes; Factory below builds
 * the real ones. googleClientId becomes the server client id in the Google credential request.
 */
class SignInViewModel(
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val remoteConfigRepo: RemoteConfigRepository,
    private val phoneNumberUtil: PhoneNumberUtil,
    private val credentialManager: CredentialManager,
    private val googleClientId: String,
) : BaseViewModel<SignInUiState>(
    initialState = createInitialSignInUiState(),
) {
    // Keys passed to shouldAutoFocus; they are the same strings the combine uses as the fields'
    // test tags.
    companion object {
        private const val FIELD_PHONE = "sign_in_phone"
        private const val FIELD_EMAIL = "sign_in_email"
        private const val FIELD_VERIFICATION_CODE = "sign_in_verification_code"
    }

    // Pairs each name with a predicate that tells which of the three entry modes the current state
    // is showing; at any time, one of the three fields is visible.
    init {
        registerStateTransition("phone_input") { state -> state.phoneField.isVisible }
        registerStateTransition("email_input") { state -> state.emailField.isVisible }
        registerStateTransition("verify_code") { state -> state.verificationCodeField.isVisible }
    }

    override val testTag: String = "sign_in"

    // Raw field text; each field's onValueChange writes here, which triggers a full rebuild.
    private val phoneNumberFlow = MutableStateFlow("")
    private val emailAddressFlow = MutableStateFlow("")
    private val verificationCodeFlow = MutableStateFlow("")

    // Set by the field factories' validity callbacks whenever they report a non-null parsed value;
    // these drive the enabled state of the send and verify buttons.
    private val isPhoneValidFlow = MutableStateFlow(false)
    private val isEmailValidFlow = MutableStateFlow(false)
    private val isVerificationCodeValidFlow = MutableStateFlow(false)

    // isUsingEmail selects the phone or email path everywhere, including the request and verify
    // calls; isEnteringVerificationCode switches between the entry step and the code step.
    private val isUsingEmail = MutableStateFlow(false)
    private val isEnteringVerificationCode = MutableStateFlow(false)

    private val showAlternativeOptions = MutableStateFlow(false)

    // Set only by a 422 response in handleAuthError and never cleared here, so the redirect stays
    // visible once shown.
    private val shouldShowSignupRedirect = MutableStateFlow(false)

    // Remembers which field last requested focus, so a field gets requestFocus only on the first
    // rebuild after it becomes the active one, not on every keystroke.
    private val lastFocusedField = MutableStateFlow<String?>(null)

    // Return to phone/email entry if on the verification code screen
    override fun onBackNavigation() {
        // Clearing the flag makes the combine show the phone or email field again; the typed value
        // is still in its flow, so the user can edit it and resend.
        if (isEnteringVerificationCode.value) {
            isEnteringVerificationCode.value = false
        } else {
            super.onBackNavigation()
        }
    }

    // Has a side effect, so the combine calls it only for the field that is visible, through
    // short-circuit &&. Trace: in phone mode the first call with FIELD_PHONE stores it and returns
    // true, and later rebuilds return false. Switching to email stores FIELD_EMAIL, so switching
    // back returns true for the phone field again.
    private fun shouldAutoFocus(testTag: String): Boolean {
        val alreadyFocused = lastFocusedField.value == testTag
        val shouldFocus = !alreadyFocused
        if (!alreadyFocused) {
            lastFocusedField.value = testTag
        }
        return shouldFocus
    }

    // This block must stay below the flow properties, because Kotlin runs property initializers
    // and init blocks in textual order, and the combine needs those flows already created.
    init {
        // A failed session refresh is surfaced only as a network toast; it changes nothing else on
        // this screen.
        supabaseRepository.supabase.auth.sessionStatus.onEach {
            if (it is SessionStatus.RefreshFailure) {
                sendNetworkErrorToast()
            }
        }.launchIn(viewModelScope)

        // Rebuild the screen whenever any input or mode flag changes
        combine(
            isUsingEmail,
            isEnteringVerificationCode,
            showAlternativeOptions,
            shouldShowSignupRedirect,
            phoneNumberFlow,
            emailAddressFlow,
            verificationCodeFlow,
            isPhoneValidFlow,
            isEmailValidFlow,
            isVerificationCodeValidFlow,
        ) { usingEmail,
            enteringVerificationCode,
            showAlternativeOptions,
            shouldShowSignupRedirect,
            phoneNumber,
            emailAddress,
            verificationCode,
            isPhoneNumberValid,
            isEmailAddressValid,
            isVerificationCodeValid ->

            updateUiState { state ->
                val signupJustRequired = shouldShowSignupRedirect && !state.signupRedirectTextButton.isVisible
                // signupJustRequired is true only on the first rebuild after the redirect flag
                // turns on, because the previous state still has the redirect hidden. That single
                // rebuild marks the active field with the signup error; later rebuilds no longer
                // add it.
                state.copy(
                    title = when {
                        // Trace: after sending a code in email mode, both flags are true and the
                        // title asks the user to check their email; with isUsingEmail false it
                        // asks them to check their phone.
                        enteringVerificationCode && usingEmail ->
                            StringWrapper.Resource(R.string.sign_in_check_email_title)

                        enteringVerificationCode && !usingEmail ->
                            StringWrapper.Resource(R.string.sign_in_check_phone_title)

                        else -> StringWrapper.Resource(R.string.sign_in_welcome_title)
                    },
                    subtitle = when {
                        // The subtitle quotes the address or number the code went to. It reads it
                        // from the previous state's field, which holds the same value as the flow.
                        enteringVerificationCode && usingEmail ->
                            StringWrapper.Resource(R.string.sign_in_email_otp_subtitle, arrayOf(state.emailField.value))

                        enteringVerificationCode && !usingEmail ->
                            StringWrapper.Resource(R.string.sign_in_phone_otp_subtitle, arrayOf(state.phoneField.value))

                        usingEmail -> StringWrapper.Resource(R.string.sign_in_enter_email_subtitle)

                        else -> StringWrapper.Resource(R.string.sign_in_phone_subtitle)
                    },
                    signupRedirectTextButton = state.signupRedirectTextButton.copy(
                        isVisible = shouldShowSignupRedirect,
                        onClick = ::onSignUpRedirectClicked,
                    ),
                    phoneField = TextFieldState.createPhoneNumber(
                        testTag = "sign_in_phone",
                        value = phoneNumber,
                        onValueChange = { phoneNumberFlow.value = it },
                        onValidPhoneNumber = { isPhoneValidFlow.value = it != null },
                        label = StringWrapper.fromResource(R.string.sign_in_phone_number_label),
                        isVisible = !usingEmail && !enteringVerificationCode,
                        requestFocus = !usingEmail && !enteringVerificationCode && shouldAutoFocus(FIELD_PHONE),
                        phoneNumberUtil = phoneNumberUtil,
                    ).let {
                        // Only the field for the active method gets the signup error; the hidden
                        // field is left as built.
                        if (signupJustRequired && !usingEmail) {
                            it.copy(
                                isError = true,
                                errorMessage = StringWrapper.fromResource(R.string.field_error_new_account_signup_required),
                            )
                        } else {
                            it
                        }
                    },
                    emailField = TextFieldState.createEmailAddress(
                        testTag = "sign_in_email",
                        value = emailAddress,
                        onValueChange = { emailAddressFlow.value = it },
                        onValidEmailAddress = { isEmailValidFlow.value = it != null },
                        label = StringWrapper.fromResource(R.string.sign_in_email_address_label),
                        isVisible = usingEmail && !enteringVerificationCode,
                        requestFocus = usingEmail && !enteringVerificationCode && shouldAutoFocus(FIELD_EMAIL),
                    ).let {
                        // Same rule as for the phone field, applied in email mode.
                        if (signupJustRequired && usingEmail) {
                            it.copy(
                                isError = true,
                                errorMessage = StringWrapper.fromResource(R.string.field_error_new_account_signup_required),
                            )
                        } else {
                            it
                        }
                    },
                    verificationCodeField = TextFieldState.createVerificationCode(
                        testTag = "sign_in_verification_code",
                        value = verificationCode,
                        onValueChange = { verificationCodeFlow.value = it },
                        onValidVerificationCode = { isVerificationCodeValidFlow.value = it != null },
                        label = StringWrapper.fromResource(R.string.sign_in_verification_code_label),
                        isVisible = enteringVerificationCode,
                        requestFocus = enteringVerificationCode && shouldAutoFocus(FIELD_VERIFICATION_CODE),
                    ),
                    sendVerificationCodeButton = state.sendVerificationCodeButton.copy(
                        isVisible = !enteringVerificationCode,
                        isEnabled = if (usingEmail) isEmailAddressValid else isPhoneNumberValid,
                        onClick = ::onSendVerificationCodeClicked,
                    ),
                    verifyButton = state.verifyButton.copy(
                        isVisible = enteringVerificationCode,
                        isEnabled = isVerificationCodeValid,
                        onClick = ::onVerifyClicked,
                    ),
                    togglePhoneEmailButton = state.togglePhoneEmailButton.copy(
                        isVisible = !enteringVerificationCode && showAlternativeOptions,
                        text = if (usingEmail) {
                            // The toggle names and pictures the method the user would switch to:
                            // in email mode it shows Phone, and in phone mode it shows Email.
                            StringWrapper.fromResource(R.string.phone)
                        } else {
                            StringWrapper.fromResource(R.string.sign_in_email_button)
                        },
                        icon = if (usingEmail) {
                            IconWrapper.fromVector(Icons.Default.Phone)
                        } else {
                            IconWrapper.fromVector(Icons.Default.Email)
                        },
                        onClick = ::onToggleSignInMethod,
                    ),
                    googleButton = state.googleButton.copy(
                        isVisible = !enteringVerificationCode && showAlternativeOptions,
                        onClickWithContext = ::onGoogleSignInClicked,
                    ),
                    showAlternativeOptionsTextButton = state.showAlternativeOptionsTextButton.copy(
                        isVisible = !enteringVerificationCode,
                        text = if (showAlternativeOptions) {
                            // The same text button both reveals and hides the Google and
                            // phone/email toggle buttons, so its label follows the flag.
                            StringWrapper.fromResource(R.string.hide_other_options)
                        } else {
                            StringWrapper.fromResource(R.string.other_sign_in_options)
                        },
                        onClick = ::onToggleAlternativeOptions,
                    ),
                    privacyPolicyTextButton = state.privacyPolicyTextButton.copy(
                        onClick = ::onPrivacyPolicyLinkClicked,
                    ),
                    resendCodeTextButton = state.resendCodeTextButton.copy(
                        isVisible = enteringVerificationCode,
                        onClick = ::onResendVerificationCodeClicked,
                    ),
                )
            }
        }.launchIn(viewModelScope)
    }

    // Sends users who have no account into onboarding, starting at its driving setup quiz step.
    fun onSignUpRedirectClicked() {
        sendViewEffect(
            BaseViewEffect.NavigateToRoute(
                route = OnboardingScreenRoute(step = OnboardingStep.QUIZ_DRIVING_SETUP),
            ),
        )
    }

    // Sending and resending share one path, so a resend uses whatever value is currently in the
    // phone or email field.
    fun onSendVerificationCodeClicked() {
        sendVerificationCode()
    }

    fun onResendVerificationCodeClicked() {
        sendVerificationCode()
    }

    // Shows a spinner and sends the code. Only if that succeeds does it clear the spinner and move
    // to code entry; any failure goes to handleAuthError, which also clears the spinner.
    private fun sendVerificationCode() {
        viewModelScope.launch {
            try {
                updateUiState { currentState ->
                    currentState.copy(
                        sendVerificationCodeButton = currentState.sendVerificationCodeButton.copy(
                            isLoading = true,
                        ),
                    )
                }
                // New users are only created here while the new onboarding flow is disabled
                val shouldCreateNewUser = !remoteConfigRepo.getBoolean("android_enable_new_onboarding_flow")
                // Reads the mode when the request starts; currentState is read after the spinner
                // update, so it carries the latest field values.
                if (isUsingEmail.value) {
                    val emailAddress = currentState.emailField.value.trim()
                    supabaseRepository.requestOTP(emailAddress, shouldCreateUser = shouldCreateNewUser)
                } else {
                    // Parsing with the device's region lets a local number without a country code
                    // resolve. For example, 020 7946 0018 with region GB is formatted to
                    // +442079460018. Unparseable input throws and ends up in handleAuthError.
                    val phoneNumber =
                        phoneNumberUtil.parse(currentState.phoneField.value.trim(), Locale.getDefault().country)
                    val e164PhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                    supabaseRepository.requestPhoneOTP(e164PhoneNumber, shouldCreateUser = shouldCreateNewUser)
                }
                updateUiState { currentState ->
                    currentState.copy(
                        sendVerificationCodeButton = currentState.sendVerificationCodeButton.copy(
                            isLoading = false,
                        ),
                    )
                }
                // Flipping this flag is what makes the combine hide the entry fields and show the
                // code field and the verify button.
                isEnteringVerificationCode.value = true
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the coroutine ends normally when the scope is
                // cleared, instead of being shown as an auth error.
                throw e
            } catch (e: Exception) {
                handleAuthError(e)
            }
        }
    }

    // Submits the code for the active method. This method changes no screen state after a
    // successful call.
    fun onVerifyClicked() {
        viewModelScope.launch {
            try {
                updateUiState { currentState ->
                    currentState.copy(
                        verifyButton = currentState.verifyButton.copy(
                            isLoading = true,
                        ),
                    )
                }

                val code = currentState.verificationCodeField.value
                // A blank code sends no request.
                if (code.isBlank()) {
                    return@launch
                }

                // The number is normalised exactly as when the code was sent, so the server sees
                // the same E.164 string it sent the code to.
                if (isUsingEmail.value) {
                    val emailAddress = currentState.emailField.value.trim()
                    supabaseRepository.signInWithOTP(email = emailAddress, code = code)
                } else {
                    val phoneNumber =
                        phoneNumberUtil.parse(currentState.phoneField.value.trim(), Locale.getDefault().country)
                    val e164PhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                    supabaseRepository.signInWithPhoneOTP(e164PhoneNumber, code)
                }
            } catch (e: Exception) {
                handleAuthError(e)
            }
        }
    }

    // Only visibility changes; the combine keeps the toggle and Google buttons hidden during code
    // entry regardless.
    fun onToggleAlternativeOptions() {
        this.showAlternativeOptions.value = !this.showAlternativeOptions.value
    }

    // Switching methods keeps both typed values in their flows, so switching back restores the
    // earlier input.
    fun onToggleSignInMethod() {
        this.isUsingEmail.value = !this.isUsingEmail.value
    }

    // A fresh random nonce is made per attempt. Its SHA-256 hash goes to Google to be embedded in
    // the ID token, while the raw value goes to Supabase with the token so the two can be matched.
    fun onGoogleSignInClicked(context: Context) {
        val rawNonce = UUID.randomUUID().toString()
        val bytes = rawNonce.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Renders each digest byte as two lowercase hex digits; a SHA-256 digest has 32 bytes,
        // giving a 64-character string.
        val hashedNonce = digest.fold("") { str, it -> str + "%02x".format(it) }

        // Not filtering by authorized accounts lets any Google account on the device be offered;
        // auto-select lets a single eligible account be picked without a prompt.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(googleClientId)
            .setAutoSelectEnabled(true)
            .setNonce(hashedNonce)
            .build()
        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        viewModelScope.launch {
            try {
                // Suspends while the system credential UI is shown, which is why the caller's
                // Context is passed through.
                val result = credentialManager.getCredential(
                    context = context,
                    request = credentialRequest,
                )
                val credentials = result.credential
                // Parses the returned credential data as a Google ID token credential; data of
                // another shape throws GoogleIdTokenParsingException, handled below.
                val googleIdToken = GoogleIdTokenCredential.createFrom(credentials.data)
                val email = googleIdToken.idToken

                // Exchanges the Google ID token for a Supabase session, passing the raw nonce
                // created above.
                supabaseRepository.supabase.auth.signInWith(IDToken) {
                    idToken = email
                    this.provider = Google
                    nonce = rawNonce
                }
            } catch (e: GetCredentialException) {
                // When no credential is available, the view is asked to launch a Google sign-in
                // intent instead; every other credential failure only shows a retry-later toast.
                when (e) {
                    is NoCredentialException -> {
                        sendViewEffect(SignInViewEffects.LaunchGoogleSignInIntent)
                    }

                    else -> {
                        sendViewEffect(
                            BaseViewEffect.ShowToast(
                                StringWrapper.Resource(
                                    R.string.please_try_again_later,
                                ),
                            ),
                        )
                    }
                }
            } catch (e: GoogleIdTokenParsingException) {
                // Parsing, server and any other failures all share handleAuthError, which handles
                // each as that method does.
                handleAuthError(e)
            } catch (e: RestException) {
                handleAuthError(e)
            } catch (e: Exception) { // Handle general exceptions
                handleAuthError(e)
            }
        }
    }

    // Asks the view to open the privacy policy and terms page in a browser.
    fun onPrivacyPolicyLinkClicked() {
        sendViewEffect(
            BaseViewEffect.NavigateToWebPage("https://www.company.example/privacy"),
        )
    }

    // Always clears both spinners first, so the user can retry after any failure that reaches it.
    private fun handleAuthError(e: Exception) {
        updateUiState {
            it.copy(
                sendVerificationCodeButton = it.sendVerificationCodeButton.copy(isLoading = false),
                verifyButton = it.verifyButton.copy(
                    isLoading = false,
                ),
            )
        }
        // Server responses and network failures are not sent to crash reporting; any other
        // exception, including phone parsing errors, is reported.
        if (e !is RestException && e !is HttpRequestTimeoutException && e !is HttpRequestException) {
            SentryCrashReporter.report(e)
        }
        if (e is RestException && e.statusCode == 422) { // 422: On failed validation
            // Setting the flag makes the combine show the signup redirect button.
            shouldShowSignupRedirect.value = true
            // Marks only the field for the active method with the signup error and leaves the
            // other field unchanged.
            updateUiState { state ->
                val textFieldValue = if (isUsingEmail.value) {
                    state.emailField
                } else {
                    state.phoneField
                }
                state.copy(
                    phoneField = if (isUsingEmail.value) {
                        state.phoneField
                    } else {
                        textFieldValue.copy(
                            isError = true,
                            errorMessage = StringWrapper.fromResource(R.string.field_error_new_account_signup_required),
                        )
                    },
                    emailField = if (isUsingEmail.value) {
                        textFieldValue.copy(
                            isError = true,
                            errorMessage = StringWrapper.fromResource(R.string.field_error_new_account_signup_required),
                        )
                    } else {
                        state.emailField
                    },
                )
            }

            sendNetworkErrorToast()
        } else {
            // Every error other than a 422 response ends with the same generic network error
            // toast.
            sendToast(R.string.network_error)
        }
    }

    // Builds the view model from app-wide singleton repositories and from services created with
    // the given Context, then casts the result to whatever class was requested.
    @Suppress("UNCHECKED_CAST")
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SignInViewModel(
            supabaseRepository = SupabaseRealtimeRepository.getInstance(),
            remoteConfigRepo = RemoteConfigRepository.getInstance(),
            phoneNumberUtil = PhoneNumberUtil.createInstance(context),
            credentialManager = CredentialManager.create(context),
            googleClientId = context.getString(R.string.release_google_auth_client_id),
        ) as T
    }
}
