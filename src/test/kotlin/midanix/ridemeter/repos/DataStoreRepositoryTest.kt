/*
 * Writes preferences through the DataStore repository's setters and reads them back from the first
 * emission of userPreferencesFlow, which is how every assertion here observes state. setUp
 * initializes the singleton with the application context before each test, so getInstance has a
 * store behind it. One test covers the selected fare and how the global surge is copied into it.
 * The other covers the plain settings and what clearUserAccountData keeps.
 */
package midanix.ridemeter.repos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.DataStoreRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreRepositoryTest {
    private lateinit var repository: DataStoreRepository

    @Before
    fun setUp() {
        DataStoreRepository.initialize(ApplicationProvider.getApplicationContext())
        repository = DataStoreRepository.getInstance()
    }

    /**
     * Fixed rates with a caller-chosen name, so stored fares are told apart by displayName.
     */
    private fun fare(name: String) = Fare(base = 3f, minuteRate = 0.5f, safeRideFee = 1f, minimumFare = 8f, metric = true, displayName = name)

    @Test
    fun storesTheSelectedFareWithTheGlobalSurge() = runBlocking {
        // The surge starts at 1 so that the later move to 1.5 is a real change that the stored
        // fare must pick up.
        repository.setSurgeGlobalMultiplier(1f)
        repository.setSelectedFare(fare("Day"))
        assertEquals("Day", repository.userPreferencesFlow.first().selectedFare?.displayName)

        // Raising the global surge rewrites the stored fare with it.
        repository.setSurgeGlobalMultiplier(1.5f)
        val prefs = repository.userPreferencesFlow.first()
        assertEquals(1.5f, prefs.surgeGlobalMultiplier)
        assertEquals(1.5f, prefs.selectedFare!!.surge)

        // Null clears the stored fare rather than keeping the previous one.
        repository.setSelectedFare(null)
        assertNull(repository.userPreferencesFlow.first().selectedFare)
    }

    @Test
    fun readsBackTheSettings() = runBlocking {
        repository.setEnvironment(Environment.LOCALHOST)
        repository.setDefaultNavigationApp(NavigationApp.WAZE)
        repository.isMinimumFareAlwaysOn(true)
        repository.setNightMode(true)
        repository.setSelectedFareIndex(2)
        val prefs = repository.userPreferencesFlow.first()
        assertEquals(Environment.LOCALHOST, prefs.selectedEnvironment)
        assertEquals(NavigationApp.WAZE, prefs.defaultNavigationApp)
        // Turning the flag on also sets minimumFareKey, so both read true.
        assertTrue(prefs.isMinimumFareAlwaysOn && prefs.minimumFareKey)
        assertEquals(true, prefs.nightMode)
        assertEquals(2, prefs.selectedFareIndex)

        // Clearing the account data drops the minimum fare flag but keeps the environment.
        repository.clearUserAccountData()
        val cleared = repository.userPreferencesFlow.first()
        assertEquals(false, cleared.isMinimumFareAlwaysOn)
        assertEquals(Environment.LOCALHOST, cleared.selectedEnvironment)
    }
}
