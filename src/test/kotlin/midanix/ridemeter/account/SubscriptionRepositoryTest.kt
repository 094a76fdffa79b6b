package midanix.ridemeter.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionRepositoryTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var dataStore: DataStoreRepository

    @Before
    fun setUp() = runBlocking {
        drainMainLooper()
        DataStoreRepository.initialize(ApplicationProvider.getApplicationContext())
        dataStore = DataStoreRepository.getInstance()
        dataStore.setMeterProOverride(null)
        dataStore.setMeterFleetOverride(null)
    }

    @After
    fun tearDown() = runBlocking {
        dataStore.setMeterProOverride(null)
        dataStore.setMeterFleetOverride(null)
        scope.cancel()
    }

    private suspend fun StateFlow<Boolean>.awaitValue(expected: Boolean) {
        withTimeout(5_000) { first { it == expected } }
    }

    @Test
    fun proAndPremiumFleetStayOffWithoutAnEntitlement() = runBlocking {
        val subscriptions = SubscriptionRepository(dataStore, scope)
        delay(500) // let the combined flows read the preferences
        assertFalse(subscriptions.isMeterProEnabled.value)
        assertFalse(subscriptions.isPremiumFleetEnabled.value)
        assertFalse(subscriptions.shouldDisableAdsFlow.value)
    }

    /**
     * The overrides are stored before the repository starts reading them: a preferences edit made
     * while its collectors were still starting was now and then never seen by them (the flag stayed
     * false in a fresh JVM, while a new read showed the stored true).
     */
    @Test
    fun onlyTheDeveloperOverrideTurnsThemOn() = runBlocking {
        dataStore.setMeterProOverride(true)
        dataStore.setMeterFleetOverride(true)
        val subscriptions = SubscriptionRepository(dataStore, scope)
        subscriptions.isMeterProEnabled.awaitValue(true)
        subscriptions.shouldDisableAdsFlow.awaitValue(true)
        subscriptions.isPremiumFleetEnabled.awaitValue(true)

        // Clearing an override falls back to the (absent) entitlements, one flag at a time.
        dataStore.setMeterProOverride(null)
        subscriptions.isMeterProEnabled.awaitValue(false)
        subscriptions.shouldDisableAdsFlow.awaitValue(false)
        assertTrue(subscriptions.isPremiumFleetEnabled.value)
        dataStore.setMeterFleetOverride(null)
        subscriptions.isPremiumFleetEnabled.awaitValue(false)
    }
}
