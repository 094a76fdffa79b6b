/*
 * Exercises both GPS meter services under Robolectric with the shared Ride helpers, and checks
 * that a 2 km drive prices to 5.00 and that ending the ride leaves a completed trip of about 2,000
 * m. Each test follows the same order. It sets up the singletons and grants location, selects the
 * fare, and resets the repository singleton. It then builds and starts the service, feeds three
 * fixes, and polls with Ride.settle until the repository catches up. The old test reads
 * RidingRepository and ends through RidingViewModel's dialogs. The new test reads
 * MeterRidingRepository and ends by sending PREPARE_STOP before destroying the service.
 */
package midanix.ridemeter.ride

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.models.RideService
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.screens.riding.RidingRepository
import midanix.ridemeter.screens.riding.RidingViewModel
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A metered ride. The GPS service takes location fixes, the fare of the selected fare grows
 * with the distance driven (3.00 base + 1.00 a km), and ending the ride saves the trip. The old
 * service runs while the riding-screen flag is off (the default), GpsServiceV2 while it is on.
 */
@RunWith(RobolectricTestRunner::class)
class MeterRideTest {
    /**
     * Application context used to build the service intents and to read string resources.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * With no minute rate and no minimum fare, the total depends on distance alone. For example, 2
     * km costs 3.00 base + 2 × 1.00 = 5.00, and surge stays at its default of 1.
     */
    private val fare = Ride.fare(minuteRate = 0f, minimumFare = 0f)

    @Test
    fun oldMeterFareGrowsWithDistanceAndEndingSavesTheTrip() {
        // Must come first, because selectFare and the repositories below reach
        // DataStoreRepository.getInstance(), which init sets up.
        Ride.init()
        Ride.grantLocation()
        Ride.selectFare(fare)
        // The repository is a singleton that outlives each test, so it is reset before the service
        // writes into it.
        val repository = RidingRepository.instance.apply { resetRepository() }
        val service = RideService(name = "Custom", serviceName = "Taximeter", options = mutableListOf(fare))
        // The old service is handed the ride service under a resource-string key and the fare
        // under a literal key.
        val intent = Intent(app, GpsService::class.java).putExtra(app.getString(R.string.ride_service), service)
            .putExtra("bundle_extra_selected_fare", fare)
        // Start flags 0 and start id 1, as for a first start.
        val controller = Robolectric.buildService(GpsService::class.java, intent).create().startCommand(0, 1)
        // The factory is asked for a plain ViewModel and the result is cast, so a wrong type fails
        // here rather than later.
        val riding = RidingViewModel.Factory().create(ViewModel::class.java) as RidingViewModel

        // Each drive first lets 2 s of main-looper time pass. Each step of 1/111.2 degree of
        // latitude is about 1 km, so the fixes span about 2,000 m.
        Ride.drive(0.0); Ride.drive(1.0); Ride.drive(2.0)
        // The totals are compared as formatted strings, so the expected 5.0 goes through the same
        // CurrencyUtil formatting.
        assertTrue(Ride.settle { repository.updateMeterViewEvent.value?.totalCost == CurrencyUtil.formatCurrency(5.0) })
        assertTrue(Ride.settle { riding.uiState.value.bottomSheetUiState.totalCost == CurrencyUtil.formatCurrency(5.0) })

        // End ride → confirm → the service stops itself and the trip is saved
        riding.onCloseIconTapped()
        // Confirms the end-ride dialog.
        riding.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        // The dialog is read from uiState again, so this second call confirms whatever dialog the
        // first confirm left showing.
        riding.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        assertTrue(Ride.settle { org.robolectric.Shadows.shadowOf(controller.get()).isStoppedBySelf })
        // The trip is only checked after destroy, so the service's teardown has run before the
        // assertion.
        controller.destroy()
        assertTrue(Ride.settle { repository.showCompletedTrip.value != null })
        // A 10 m tolerance, because distance comes from the coordinates and not from an exact
        // 2,000.
        assertEquals(2_000f, repository.showCompletedTrip.value!!.meters, 10f)
    }

    @Test
    fun newMeterFareGrowsWithDistanceAndEndingSavesTheTrip() = runBlocking {
        Ride.init()
        Ride.grantLocation()
        Ride.selectFare(fare)
        // Clears any saved ride and location state, so the V2 service starts from zero rather than
        // from a stored distance.
        RideStateDataStore.getInstance(app).clearRideAndLocationState()
        val repository = MeterRidingRepository.getInstance().apply { resetRepository() }
        val controller = Robolectric.buildService(GpsServiceV2::class.java, Intent(app, GpsServiceV2::class.java))
            .create().startCommand(0, 1)

        Ride.drive(0.0); Ride.drive(1.0); Ride.drive(2.0)
        // The check is > 1,990 rather than == 2,000, because the distance is measured between
        // coordinates.
        assertTrue(Ride.settle { (repository.rideData.value?.distanceMeters ?: 0f) > 1_990f })
        // A range is used, because the Float total may not be exactly 5.0.
        assertTrue(Ride.settle { repository.rideData.value!!.totalCostAmount in 4.99f..5.01f })

        // The riding screen's end-ride effect: PREPARE_STOP, then the service is stopped
        controller.withIntent(Intent(app, GpsServiceV2::class.java).setAction("PREPARE_STOP")).startCommand(0, 2)
        controller.destroy()
        assertTrue(Ride.settle { repository.completedTrip.value != null })
        assertEquals(2_000f, repository.completedTrip.value!!.meters, 10f)
        // The saved trip keeps the name of the fare that was selected, here "Test fare".
        assertEquals(fare.displayName, repository.completedTrip.value!!.fareInfo!!.displayName)
    }
}
