/*
 * Drives the sign-in view model through its email one-time-code path and its Google path, acting
 * only through the callbacks in `uiState` and reading that state back after each step.
 * `reachTheCodeStep` is the shared lead-in for the three email tests, each starting from a fresh
 * address. After each action the tests wait for the state to change before asserting, because the
 * view model's updates arrive asynchronously. The Google test replaces the platform
 * `CredentialManager` with `NoCredentialOnDevice` through Robolectric's shadow config. It also
 * collects `viewEffects` to see which one-off effect the view model emits.
 */
package midanix.ridemeter.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.signin.SignInViewEffects
import midanix.ridemeter.screens.signin.SignInViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Sign in by an email one-time code, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After fun finishMainWork() = drainMainLooper()

    /**
     * Kotlin runs init blocks and property initializers in source order, so this call runs before
     * `app` and the view model below are built.
     */
    init { initAccountSingletons() }

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own view
     * model.
     */
    private val viewModel = SignInViewModel.Factory(app).create(SignInViewModel::class.java)
    /**
     * This is a getter, not a stored value: each read returns the latest state rather than a
     * snapshot taken earlier.
     */
    private val state get() = viewModel.uiState.value

    /** Email sign-in up to the code step: the send button waits for an address. */
    private fun reachTheCodeStep(): String {
        val email = newDriverEmail()
        // Switches from the phone method to the email method; the email field appears only after
        // the state updates.
        viewModel.onToggleSignInMethod()
        idleUntil { state.emailField.isVisible }
        // With no address typed yet, the send button must stay disabled.
        assertFalse(state.sendVerificationCodeButton.isEnabled)
        state.emailField.onValueChange(email)
        idleUntil { state.sendVerificationCodeButton.isEnabled }
        // `onClick` is nullable; `!!` fails the test if the button has no handler.
        state.sendVerificationCodeButton.onClick!!()
        idleUntil { state.verificationCodeField.isVisible }
        return email
    }

    @Test
    fun signsInWithTheEmailCodeTheServerSent() {
        val email = reachTheCodeStep()
        assertFalse(state.phoneField.isVisible)
        assertTrue(state.resendCodeTextButton.isVisible)
        assertFalse(state.verifyButton.isEnabled)

        // Types the code the server issued for this address, so verification should succeed.
        state.verificationCodeField.onValueChange(loggedOneTimeCode(email))
        idleUntil { state.verifyButton.isEnabled }
        state.verifyButton.onClick!!()

        val auth = SupabaseRealtimeRepository.getInstance().supabase.auth
        // Sign-in finishes asynchronously, so the session status must reach `Authenticated` before
        // the user's email is compared.
        idleUntil { auth.sessionStatus.value is SessionStatus.Authenticated }
        assertEquals(email, auth.currentUserOrNull()?.email)
    }

    @Test
    fun backFromTheCodeStepKeepsTheTypedAddress() {
        val email = reachTheCodeStep()

        viewModel.onBackNavigation()
        idleUntil { state.emailField.isVisible }
        assertEquals(email, state.emailField.value)
        assertFalse(state.verificationCodeField.isVisible)
    }

    @Test
    fun aWrongCodeLeavesTheDriverSignedOutOnTheCodeStep() {
        val email = reachTheCodeStep()

        // Picks a code that cannot match: if the real code is "000000" it types "111111",
        // otherwise "000000".
        val wrong = if (loggedOneTimeCode(email) == "000000") "111111" else "000000"
        state.verificationCodeField.onValueChange(wrong)
        idleUntil { state.verifyButton.isEnabled }
        state.verifyButton.onClick!!()
        // Loading ending means the verify request has returned, so the checks below see its
        // result.
        idleUntil { !state.verifyButton.isLoading }
        assertTrue(state.verificationCodeField.isVisible)
        // This passes whether no user is signed in or a different user is, as long as it is not
        // this address.
        assertTrue(SupabaseRealtimeRepository.getInstance().supabase.auth.currentUserOrNull()?.email != email)
    }

    @Test
    @Config(shadows = [NoCredentialOnDevice::class])
    fun googleSignInWithNoCredentialOnTheDeviceFallsBackToTheGoogleSignInIntent() {
        // The list is synchronized because the collector may add to it from another thread while
        // the test thread reads it.
        val effects = java.util.Collections.synchronizedList(mutableListOf<BaseViewEffect>())
        // `Unconfined` runs the collector at once in this thread until it first suspends, so it is
        // already subscribed before the button is clicked.
        CoroutineScope(Dispatchers.Unconfined).launch { viewModel.viewEffects.collect { effects += it } }
        viewModel.onToggleAlternativeOptions()
        idleUntil { state.googleButton.isVisible }

        state.googleButton.onClickWithContext!!(app)
        idleUntil { effects.isNotEmpty() }
        // Comparing the whole list checks that exactly one effect was emitted: the fallback to the
        // Google sign-in intent.
        assertEquals(listOf(SignInViewEffects.LaunchGoogleSignInIntent), effects.toList())
        assertFalse(state.verificationCodeField.isVisible)
    }
}

/** The device's credential service with no provider holding a credential: every request ends in "no credential". */
@Implements(android.credentials.CredentialManager::class, minSdk = 34)
class NoCredentialOnDevice {
    @Implementation
    fun getCredential(
        context: android.content.Context,
        request: android.credentials.GetCredentialRequest,
        cancellationSignal: android.os.CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: android.os.OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException>,
    ) {
        // The error is delivered through the caller's executor, the same path a real callback
        // takes, rather than on the calling thread.
        executor.execute {
            callback.onError(android.credentials.GetCredentialException(android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
        }
    }
}
