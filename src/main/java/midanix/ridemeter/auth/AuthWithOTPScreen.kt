/*
 * Builds a sign-in screen with two routes: Google sign-in through Credential Manager, and an email
 * one-time code flow through SupabaseRealtimeRepository. The composable keeps all screen state in
 * remembered MutableState values. It passes them to private helpers that launch coroutines on its
 * own scope and flip loading flags around each network call. The code flow runs in order:
 * requestOTP sets otpSent, which reveals the code field, the sign-in button and the resend
 * countdown, and then signInWithOTP sends the email and code together. Failures show a toast, and
 * any exception outside the expected REST and HTTP types is also recorded in Crashlytics.
 */
package midanix.ridemeter.auth

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.github.jan.supabase.compose.auth.ui.LocalAuthState
import io.github.jan.supabase.compose.auth.ui.AuthForm
import io.github.jan.supabase.compose.auth.ui.email.OutlinedEmailField
import io.github.jan.supabase.compose.auth.ui.password.OutlinedPasswordField
import io.github.jan.supabase.compose.auth.ui.password.PasswordRule
import io.github.jan.supabase.compose.auth.ui.password.rememberPasswordRuleList
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.repository.SupabaseRealtimeRepository

@Composable
fun AuthWithOTPScreen() {
    val context = LocalContext.current
    val emailTextFieldValue = remember { mutableStateOf(TextFieldValue()) }
    val tokenTextFieldValue = remember { mutableStateOf(TextFieldValue()) }
    val otpSent = remember { mutableStateOf(false) }
    val resendCodeTimerEnabled = remember { mutableStateOf(false) }
    // Countdown start value in seconds; the resend effect sets it back to 60 once it reaches zero,
    // so every resend waits a full minute.
    val resendCodeTimerSeconds = remember { mutableIntStateOf(60) }
    val isLoading = remember { mutableStateOf(false) }
    val isGoogleAuthLoading = remember { mutableStateOf(false) }
    // One-shot flag that helpers set through a lambda; the effect below shows the toast and clears
    // the flag.
    var triggerShowToast by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val application = context.applicationContext as Application
    val repository = SupabaseRealtimeRepository.getInstance()

    // Keyed on the flag, so the effect restarts whenever the flag changes. Setting it back to
    // false matters: otherwise a second error would set true again, the key would not change, and
    // no toast would appear.
    LaunchedEffect(triggerShowToast) {
        if (triggerShowToast) {
            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT)
                .show()
            triggerShowToast = false
        }
    }

    // The buttons below read validForm from the auth state that AuthForm provides, which tracks
    // the validity of the email and code fields inside it.
    AuthForm {
        val state = LocalAuthState.current
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Disabled while either the Google flow or a code request is running, so two sign-in
            // attempts cannot run at once.
            OutlinedButton(
                onClick = {
                    signInWithGoogle(
                        context = context,
                        coroutineScope = coroutineScope,
                        isGoogleAuthLoading = isGoogleAuthLoading,
                        repository = repository
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isGoogleAuthLoading.value && !isLoading.value
            ) {
                Text(text = "Sign in with Google")
            }

            if (isGoogleAuthLoading.value) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 32.dp))

            // Locked after a code is sent, so the code is verified against the same address it was
            // sent to.
            OutlinedEmailField(
                value = emailTextFieldValue.value,
                onValueChange = { emailTextFieldValue.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Email") },
                enabled = !otpSent.value
            )

            if (otpSent.value) {
                // A minimum and a maximum of 6 accept exactly six characters; for example, 5 or 7
                // characters fail a rule and make validForm false, which disables the sign-in
                // button.
                val rules = rememberPasswordRuleList(
                    PasswordRule.minLength(
                        6,
                        stringResource(R.string.enter_6_characters)
                    ),
                    PasswordRule.maxLength(
                        6,
                        stringResource(R.string.enter_6_characters)
                    )
                )
                // No visual transformation shows the code as plain text, and the empty
                // trailingIcon lambda renders nothing in that slot.
                OutlinedPasswordField(
                    value = tokenTextFieldValue.value,
                    onValueChange = { tokenTextFieldValue.value = it },
                    rules = rules,
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = { VisualTransformation.None },
                    label = { Text(text = "Sign-in code") },
                    trailingIcon = { }
                )

                // Needs a valid form and no request in flight; the email and code are read from
                // the field state when the coroutine runs.
                Button(
                    onClick = {
                        signInWithOTP(
                            coroutineScope = coroutineScope,
                            isLoading = isLoading,
                            repository = repository,
                            emailTextFieldValue = emailTextFieldValue,
                            tokenTextFieldValue = tokenTextFieldValue,
                            triggerShowToast = { triggerShowToast = it }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.validForm && !isLoading.value
                ) {
                    Text(text = stringResource(id = R.string.sign_in))
                }

                // Counts down until the code may be requested again
                LaunchedEffect(resendCodeTimerEnabled.value) {
                    // Ticks once per second while time remains and the timer is on: from 60, after
                    // 60 ticks the value is 0 and the loop exits. A change of the key cancels this
                    // coroutine during delay, so the reset below does not run then. Leaving the
                    // otpSent branch also cancels it.
                    while (resendCodeTimerSeconds.value > 0 && resendCodeTimerEnabled.value) {
                        delay(1000)
                        resendCodeTimerSeconds.value -= 1
                    }
                    // Resets only after a full countdown; afterwards, requestOTP turning the timer
                    // on again changes the key and restarts from 60.
                    if (resendCodeTimerSeconds.value <= 0) {
                        resendCodeTimerEnabled.value = false
                        resendCodeTimerSeconds.value = 60
                    }
                }

                // Resend reuses requestOTP and stays disabled while the countdown runs; the label
                // shows the remaining seconds.
                OutlinedButton(
                    onClick = {
                        requestOTP(
                            coroutineScope = coroutineScope,
                            isLoading = isLoading,
                            repository = repository,
                            otpSent = otpSent,
                            resendCodeTimerEnabled = resendCodeTimerEnabled,
                            triggerShowToast = { triggerShowToast = it },
                            email = emailTextFieldValue.value.text
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !resendCodeTimerEnabled.value
                ) {
                    if (resendCodeTimerEnabled.value) {
                        Text(text = stringResource(id = R.string.resend_sign_in_code_in_seconds, resendCodeTimerSeconds.value))
                   } else {
                       Text( text = stringResource(id = R.string.resend_sign_in_code))
                    }
                }
            } else {
                // Before any code is sent, this button is gated only on a valid email form.
                Button(
                    onClick = {
                        requestOTP(
                            coroutineScope = coroutineScope,
                            isLoading = isLoading,
                            repository = repository,
                            otpSent = otpSent,
                            resendCodeTimerEnabled = resendCodeTimerEnabled,
                            triggerShowToast = { triggerShowToast = it },
                            email = emailTextFieldValue.value.text
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.validForm
                ) {
                    Text(text = stringResource(R.string.send_sign_in_code))
                }
            }

            // One spinner serves both the code request and the code sign-in, since both set
            // isLoading.
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(32.dp)
                            .fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * Requests a one-time code for the email with shouldCreateUser = true. On success it reveals the
 * code UI and starts the resend countdown. On failure it shows the network-error toast and sets
 * otpSent back to false, which also returns a failed resend to the initial send-code screen.
 */
private fun requestOTP(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    repository: SupabaseRealtimeRepository,
    otpSent: MutableState<Boolean>,
    resendCodeTimerEnabled: MutableState<Boolean>,
    triggerShowToast: (Boolean) -> Unit,
    email: String
) {
    coroutineScope.launch {
        isLoading.value = true
        try {
            repository.requestOTP(email = email, shouldCreateUser = true)
            otpSent.value = true
            resendCodeTimerEnabled.value = true
        } catch (e: Exception) {
            // RestException and the two HTTP exceptions are treated as expected server or network
            // failures and only shown as a toast; every other exception is also sent to
            // Crashlytics.
            if (e !is RestException && e !is HttpRequestTimeoutException && e !is HttpRequestException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            triggerShowToast(true)
            otpSent.value = false
        } finally {
            // Runs on success and on failure, so the buttons gated on isLoading are enabled again.
            isLoading.value = false
        }
    }
}

/**
 * Submits the email and code from the text fields. On success this function changes no screen
 * state beyond clearing isLoading. On failure it uses the same reporting and toast rules as
 * requestOTP.
 */
private fun signInWithOTP(
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    repository: SupabaseRealtimeRepository,
    emailTextFieldValue: MutableState<TextFieldValue>,
    tokenTextFieldValue: MutableState<TextFieldValue>,
    triggerShowToast: (Boolean) -> Unit
) {
    coroutineScope.launch {
        isLoading.value = true
        try {
            repository.signInWithOTP(email = emailTextFieldValue.value.text, code = tokenTextFieldValue.value.text)
        } catch (e: Exception) {
            if (e !is RestException && e !is HttpRequestTimeoutException && e !is HttpRequestException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            triggerShowToast(true)
        } finally {
            isLoading.value = false
        }
    }
}

/**
 * Gets a Google ID token from Credential Manager and exchanges it for a Supabase session. The
 * loading flag covers the whole exchange, and each failure type gets its own handling.
 */
private fun signInWithGoogle(
    context: Context,
    coroutineScope: CoroutineScope,
    isGoogleAuthLoading: MutableState<Boolean>,
    repository: SupabaseRealtimeRepository
) {
    val credentialManager: CredentialManager = CredentialManager.create(context)

    // The SHA-256 hex of a random UUID goes to Google and is carried in the ID token, while the
    // raw UUID goes to Supabase, so the two values can be matched against each other.
    val rawNonce = UUID.randomUUID().toString()
    val bytes = rawNonce.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    // Formats each digest byte as two lowercase hex digits, with negative bytes as their unsigned
    // value (-1 becomes "ff"), so the 32-byte digest becomes a 64-character string.
    val hashedNonce = digest.fold("") { str, it -> str + "%02x".format(it) }

    // Not filtering by authorized accounts offers every Google account on the device, not only
    // ones used with this app before.
    val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(context.getString(R.string.release_google_auth_client_id))
        .setNonce(hashedNonce)
        .build()

    val request: GetCredentialRequest = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

    // getCredential suspends and may show system UI, so it runs in the composable's scope; the
    // Google button and spinner follow isGoogleAuthLoading.
    coroutineScope.launch {
        isGoogleAuthLoading.value = true
        try {
            val result = credentialManager.getCredential(
                request = request,
                context = context,
            )

            // createFrom throws GoogleIdTokenParsingException when the credential data cannot be
            // parsed as a Google ID token; that case is caught below.
            val googleIdTokenCredential = GoogleIdTokenCredential
                .createFrom(result.credential.data)

            val googleIdToken = googleIdTokenCredential.idToken

            // The raw nonce is sent here, paired with the hashed nonce given to Google above.
            repository.supabase.auth.signInWith(IDToken) {
                idToken = googleIdToken
                provider = Google
                nonce = rawNonce
            }
        } catch (e: GetCredentialException) {
            // With no credential available, the code starts the GoogleSignIn sign-in intent and
            // shows a long toast. This case shows a toast but is not recorded in Crashlytics.
            if (e is NoCredentialException) {
                // No Google Accounts found. Guide the user to add one or use a different sign-in method
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
                val googleSignInClient = GoogleSignIn.getClient(context, gso)
                val intent = googleSignInClient.signInIntent
                context.startActivity(intent)
                Toast.makeText(context, context.getString(R.string.no_google_accounts_found_please_sign_into_one_on_your_device), Toast.LENGTH_LONG).show()
            } else {
                // Handle other exceptions like network errors, user cancellation etc.
                Toast.makeText(context, context.getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // Both GetCredentialException branches end here and print the stack trace.
            e.printStackTrace()
        } catch (e: GoogleIdTokenParsingException) {
            Toast.makeText(context, context.getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        } catch (e: RestException) {
            Toast.makeText(context, context.getString(R.string.please_try_again_later), Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Clears the flag on every path, which hides the spinner and enables the Google button
            // again.
            isGoogleAuthLoading.value = false
        }
    }
}
