/*
 * Drives StartRideViewModel for a newly signed-in unpaid driver until ride usage reaches the
 * monthly limit. It then presses start and follows the subscription-required dialog to the
 * subscription screen route. Location permissions and the battery-optimisation exemption are
 * granted through Robolectric shadows, and a PermissionRequestDialog is composed, so the screen's
 * permission checks find what they need. Usage is pushed to the limit by uploading as many
 * finished trips as the server-reported ride_limit through ApiService. View effects are gathered
 * into a synchronized list because they arrive off the test thread.
 */
package midanix.ridemeter.account

import android.app.Application
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.PermissionUtils
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.RideUsageRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.permissions.PermissionRequestDialog
import midanix.ridemeter.screens.startride.StartRideViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An unpaid driver who has used the month's free rides is sent to the paywall. */
@RunWith(RobolectricTestRunner::class)
class RideLimitTest {
    init { initAccountSingletons() }

    private val app: Application = ApplicationProvider.getApplicationContext()

    // The global permission dialog answers the screen's permission checks.
    @get:Rule val compose = createComposeRule()

    @After fun finishMainWork() = drainMainLooper()

    /**
     * Builds count finished trips with a fixed fare and a new random client_id each, so no two
     * share an id. Times are in seconds: each trip covers 1000 metres over the 600 seconds, ten
     * minutes, ending now.
     */
    private fun finishedRides(count: Int): List<Trip> {
        val now = System.currentTimeMillis() / 1000
        val fare = Fare(base = 3f, minuteRate = 0.5f, safeRideFee = 0f, minimumFare = 0f, metric = true,
            displayName = "Test fare", distanceRate = 1f, currencyCode = "USD")
        return List(count) {
            Trip(meters = 1000f, endDate = now, startDate = now - 600, fareInfo = fare, fees = emptyList(),
                encoded_polyline_locations = "", is_from_trip_estimate = false, client_id = UUID.randomUUID().toString())
        }
    }

    @Test
    fun startingARideAtTheMonthlyLimitOffersTheSubscriptionScreen() {
        signInNewDriver()
        shadowOf(app).grantPermissions(*PermissionUtils.getRequiredPermissionsForLocation().toTypedArray())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        compose.setContent { PermissionRequestDialog(rememberNavController()) }
        val vm = StartRideViewModel.Factory().create(StartRideViewModel::class.java)
        val effects = java.util.Collections.synchronizedList(mutableListOf<BaseViewEffect>())
        // Unconfined starts the collector at once in the calling thread, so effects emitted after
        // this line are collected.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.viewEffects.collect { effects += it } }
        val usage = { RideUsageRepository.getInstance().rideUsage.value }

        // The first resume loads usage. A fresh driver has used 0 rides, which makes ride_limit
        // the number of trips to upload.
        vm.onScreenResumed(app)
        idleUntil { usage()?.rides_used == 0 }
        runBlocking { ApiService.getInstance().uploadTrips(ApiService.UploadTripsRequest(finishedRides(usage()!!.ride_limit))) }
        // Resuming again reloads usage, which is now expected at rides_used == ride_limit.
        vm.onScreenResumed(app)
        idleUntil { usage()?.let { it.rides_used == it.ride_limit } == true }

        vm.onStartRideButtonClicked()
        idleUntil { vm.uiState.value.generalAlertDialog != null }
        val dialog = vm.uiState.value.generalAlertDialog!!
        assertEquals("start_ride_subscription_required_dialog", dialog.testTag)
        // The confirm handler is invoked directly and should emit a NavigateToRoute effect to
        // ManageSubscriptionScreenRoute.
        dialog.getOnConfirmButtonTappedWithAnalytics()()
        idleUntil { effects.any { it is BaseViewEffect.NavigateToRoute && it.route == ManageSubscriptionScreenRoute } }
    }
}
