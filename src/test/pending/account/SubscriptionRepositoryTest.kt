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

    @Test
    fun onlyTheDeveloperOverrideTurnsThemOn() = runBlocking {
        val subscriptions = SubscriptionRepository(dataStore, scope)
        dataStore.setMeterProOverride(true)
        subscriptions.isMeterProEnabled.awaitValue(true)
        subscriptions.shouldDisableAdsFlow.awaitValue(true)
        assertFalse(subscriptions.isPremiumFleetEnabled.value)

        dataStore.setMeterFleetOverride(true)
        subscriptions.isPremiumFleetEnabled.awaitValue(true)

        // Clearing the overrides falls back to the (absent) entitlements.
        dataStore.setMeterProOverride(null)
        dataStore.setMeterFleetOverride(null)
        subscriptions.isMeterProEnabled.awaitValue(false)
        subscriptions.isPremiumFleetEnabled.awaitValue(false)
    }
}
