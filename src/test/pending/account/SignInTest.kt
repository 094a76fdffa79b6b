package midanix.ridemeter.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.signin.SignInViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: sign in by an email one-time code, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init { initAccountSingletons() }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = SignInViewModel.Factory(app).create(SignInViewModel::class.java)
    private val state get() = viewModel.uiState.value

    @Test
    fun signsInWithTheEmailCodeTheServerSent() {
        val email = newDriverEmail()
        viewModel.onToggleSignInMethod()
        idleUntil { state.emailField.isVisible }
        assertFalse(state.phoneField.isVisible)
        assertFalse(state.sendVerificationCodeButton.isEnabled)

        state.emailField.onValueChange(email)
        idleUntil { state.sendVerificationCodeButton.isEnabled }
        state.sendVerificationCodeButton.onClick!!()
        idleUntil { state.verificationCodeField.isVisible }
        assertTrue(state.resendCodeTextButton.isVisible)
        assertFalse(state.verifyButton.isEnabled)

        state.verificationCodeField.onValueChange(loggedOneTimeCode(email))
        idleUntil { state.verifyButton.isEnabled }
        state.verifyButton.onClick!!()

        val auth = SupabaseRealtimeRepository.getInstance().supabase.auth
        idleUntil { auth.sessionStatus.value is SessionStatus.Authenticated }
        assertEquals(email, auth.currentUserOrNull()?.email)
    }

    @Test
    fun backFromTheCodeStepKeepsTheTypedAddress() {
        val email = newDriverEmail()
        viewModel.onToggleSignInMethod()
        idleUntil { state.emailField.isVisible }
        state.emailField.onValueChange(email)
        idleUntil { state.sendVerificationCodeButton.isEnabled }
        state.sendVerificationCodeButton.onClick!!()
        idleUntil { state.verificationCodeField.isVisible }

        viewModel.onBackNavigation()
        idleUntil { state.emailField.isVisible }
        assertEquals(email, state.emailField.value)
        assertFalse(state.verificationCodeField.isVisible)
    }

    @Test
    fun aWrongCodeLeavesTheDriverSignedOutOnTheCodeStep() {
        val email = newDriverEmail()
        viewModel.onToggleSignInMethod()
        idleUntil { state.emailField.isVisible }
        state.emailField.onValueChange(email)
        idleUntil { state.sendVerificationCodeButton.isEnabled }
        state.sendVerificationCodeButton.onClick!!()
        idleUntil { state.verificationCodeField.isVisible }

        val wrong = if (loggedOneTimeCode(email) == "000000") "111111" else "000000"
        state.verificationCodeField.onValueChange(wrong)
        idleUntil { state.verifyButton.isEnabled }
        state.verifyButton.onClick!!()
        idleUntil { !state.verifyButton.isLoading }
        assertTrue(state.verificationCodeField.isVisible)
        assertTrue(SupabaseRealtimeRepository.getInstance().supabase.auth.currentUserOrNull()?.email != email)
    }
}
