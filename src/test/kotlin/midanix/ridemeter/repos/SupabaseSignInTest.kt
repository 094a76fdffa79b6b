/*
 * Signs a fresh address in against the local server. LOCALHOST is stored before the realtime
 * repository is initialized, and then a code is requested. A wrong code must throw and leave the
 * driver signed out. The code read from the server log signs in with the same email on the
 * session. Sign-out then returns true and clears the login.
 */
package midanix.ridemeter.repos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Email sign-in with a one-time code against the local replacement server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseSignInTest {

    @Test
    fun signsInWithTheCodeTheServerSent() = runBlocking {
        val application = ApplicationProvider.getApplicationContext<Application>()
        DataStoreRepository.initialize(application)
        // This is ordered before initialize, so the repository is set up with LOCALHOST already
        // chosen.
        DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST)
        SupabaseRealtimeRepository.initialize(application)
        val repository = SupabaseRealtimeRepository.getInstance()
        // nanoTime gives a new address on each run, so shouldCreateUser creates a fresh account.
        val email = "driver${System.nanoTime()}@example.com"

        repository.requestOTP(email, shouldCreateUser = true)
        assertFalse(repository.isLoggedIn())
        // A wrong code is refused and leaves the driver signed out.
        try {
            repository.signInWithOTP(email, code = "not-the-code")
            // fail throws an AssertionError, which the Exception catch below does not catch, so
            // reaching this line fails the test.
            fail("a wrong code signed in")
        } catch (expected: Exception) {
        }
        assertFalse(repository.isLoggedIn())

        // loggedCode polls the server log for the code sent to this address.
        repository.signInWithOTP(email, code = loggedCode(email))
        assertTrue(repository.isLoggedIn())
        assertEquals(email, repository.userSession?.user?.email)

        assertTrue(repository.signOut())
        assertFalse(repository.isLoggedIn())
    }
}
