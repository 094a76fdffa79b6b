package midanix.ridemeter.fleet

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The subscription warning's rule: a dismissal hides it for that start of the app only,
 * and Premium Fleet hides it. (Alone in its class: SubscriptionRepository's flows run on
 * MainScope, which a later Robolectric test in the same JVM no longer drives.)
 */
@RunWith(RobolectricTestRunner::class)
class FleetPremiumWarningTest {
    @Test
    fun premiumOrDismissingHidesTheDriverWarning() {
        Fleet.signIn()
        Fleet.joinInApp(Fleet.Remote().createFleet().getString("join_code"))
        val meter = Fleet.meter()
        awaitUntil { meter.uiState.value.isFleetSubscriptionWarningVisible }
        meter.dismissFleetSubscriptionWarning()
        awaitUntil { !meter.uiState.value.isFleetSubscriptionWarningVisible }

        val again = Fleet.meter()
        awaitUntil { again.uiState.value.isFleetSubscriptionWarningVisible }
        Fleet.setPremiumFleet(true)
        awaitUntil { !again.uiState.value.isFleetSubscriptionWarningVisible }
        assertTrue(again.uiState.value.fleetData != null)
    }
}
