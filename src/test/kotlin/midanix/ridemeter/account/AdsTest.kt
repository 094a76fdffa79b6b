/*
 * Robolectric tests of InterstitialAdManager against the ad gate in SharedPreferencesUtils. An
 * unpaid driver gets a load request but never has an ad ready to show. One ad-free ride credit is
 * spent by a skipped show. The Pro developer override closes the gate. The tests share the app's
 * preferences and DataStore, so teardown finishes pending main-looper work and resets the
 * overrides.
 */
package midanix.ridemeter.account

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.ads.InterstitialAdManager
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The interstitial as the app requests it from the ad stand-in, and where it is skipped. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = InterstitialAdManager(AnalyticsRepository.getInstance())
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * This is a getter, read afresh on each access, so it shows the count after maybeShowAd has
     * changed it.
     */
    private val credits get() = SharedPreferencesUtils.getPrefs(app).getInt("ad_free_ride_credits", 0)

    @After
    fun finishMainWork() {
        // The first drain lets DataStore edits started on Main finish. The second runs work queued
        // by clearing the overrides before Robolectric drops it.
        drainMainLooper()
        clearDeveloperOverrides()
        drainMainLooper()
    }

    @Test
    fun anUnpaidDriverGetsAnAdRequestButNoPaidAdIsServed() {
        // Waits for the gate to report an ad as due, so that the load below is one the gate
        // allows.
        idleUntil { SharedPreferencesUtils.shouldShowAd(app) }
        manager.maybeLoadAd(app)
        drainMainLooper(100)
        // Nothing becomes ready within the 100 ms drained, so showing returns false.
        assertFalse(manager.isAdReadyToShow(app))
        assertFalse(manager.maybeShowAd(activity))
    }

    @Test
    fun anAdFreeRideCreditSkipsOneAdAndIsSpent() {
        // commit writes synchronously, so the gate check below already sees one credit.
        SharedPreferencesUtils.getPrefs(app).edit().putInt("ad_free_ride_credits", 1).commit()
        assertFalse(SharedPreferencesUtils.shouldShowAd(app))
        // The show is skipped and the credit is used up: the count goes from 1 to 0 and the gate
        // reopens.
        assertFalse(manager.maybeShowAd(activity))
        assertEquals(0, credits)
        assertTrue(SharedPreferencesUtils.shouldShowAd(app))
    }

    @Test
    fun proSkipsAds() {
        runBlocking { DataStoreRepository.getInstance().setMeterProOverride(true) }
        // The override reaches shouldDisableAdsFlow asynchronously. Waiting for it keeps the gate
        // check below from racing it.
        idleUntil { SubscriptionRepository.getInstance().shouldDisableAdsFlow.value }
        assertFalse(SharedPreferencesUtils.shouldShowAd(app))
        manager.maybeLoadAd(app)
        assertFalse(manager.maybeShowAd(activity))
    }
}
