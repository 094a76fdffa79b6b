/*
 * Checks ResumeRideViewModel against what the "ride_state" DataStore holds. A saved state makes
 * the model show the resume prompt. With nothing saved, no dialog appears. The last test creates a
 * real interruption: a GpsServiceV2 ride of about 1 km is saved when the task is removed. Resuming
 * navigates to the V2 riding route, and a second service carries on to 2 km and 5.00. Dialogs are
 * followed by their testTag, and each step waits on Ride.settle. The store and
 * MeterRidingRepository are singletons shared between tests, so each test sets or clears them
 * first.
 */
package midanix.ridemeter.ride

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import midanix.ridemeter.models.RideState
import midanix.ridemeter.models.WaitInterval
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.screens.resumeride.ResumeRideViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A meter ride that was interrupted (its state is in the "ride_state" DataStore) is offered
 * for resuming; deleting it asks once more, then closes the prompt.
 */
@RunWith(RobolectricTestRunner::class)
class ResumeRideTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One store instance serves every test, so each test writes or clears it before creating the
     * model.
     */
    private val store = RideStateDataStore.getInstance(app)

    /**
     * Runs Ride.init before creating the model, so the repositories it reads already exist.
     */
    private fun viewModel(): ResumeRideViewModel {
        Ride.init()
        return ResumeRideViewModel.Factory(app).create(ViewModel::class.java) as ResumeRideViewModel
    }

    /**
     * Waits for a dialog whose tag differs from previous. Settle's result is ignored, so on
     * time-out this returns whatever is showing, possibly null, and the caller's assertEquals
     * reports that value.
     */
    private fun dialogTag(model: ResumeRideViewModel, previous: String? = null): String? {
        Ride.settle { model.uiState.value.generalAlertDialog.let { it != null && it.testTag != previous } }
        return model.uiState.value.generalAlertDialog?.testTag
    }

    @Test
    fun interruptedRideIsOfferedAndCanBeDeleted() = runBlocking {
        // Saves an interrupted ride with 120,000 ms already elapsed and one wait interval, which
        // the model then offers to resume.
        store.saveRideState(RideState(elapsedTimeBeforeCurrent = 120_000, waitIntervals = listOf(WaitInterval("w", 10, 70, 0.5f))))
        val model = viewModel()
        assertEquals("resume_ride_confirmation_dialog", dialogTag(model))

        // "Delete" asks for confirmation first
        model.uiState.value.generalAlertDialog!!.getOnDismissButtonTappedWithAnalytics().invoke()
        assertEquals("resume_ride_delete_confirmation_dialog", dialogTag(model, "resume_ride_confirmation_dialog"))

        model.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        // The wait result is ignored; assertNull below reports a dialog that is still showing.
        Ride.settle { model.uiState.value.generalAlertDialog == null }
        assertNull(model.uiState.value.generalAlertDialog)
    }

    @Test
    fun noDialogWithoutAnInterruptedRide() = runBlocking {
        store.clearRideAndLocationState()
        val model = viewModel()
        // The condition never holds, so this just runs the main looper for about 500 ms, giving
        // the model time to show a dialog if it would.
        Ride.settle(500) { false }
        assertNull(model.uiState.value.generalAlertDialog)
    }

    @Test
    fun interruptedNewMeterRideResumesWhereItStopped() = runBlocking {
        Ride.init()
        Ride.grantLocation()
        Ride.selectFare(Ride.fare(minuteRate = 0f, minimumFare = 0f))
        store.clearRideAndLocationState()
        // The repository singleton is reset, and resumeDuration is called on it, before the first
        // service starts.
        val repository = MeterRidingRepository.getInstance().apply { resetRepository(); resumeDuration() }
        val first = Robolectric.buildService(GpsServiceV2::class.java, Intent(app, GpsServiceV2::class.java)).create().startCommand(0, 1)
        // The two fixes are about 1 km apart, so about 1,000 m is banked.
        Ride.drive(0.0); Ride.drive(1.0)
        // The app is swiped away: the service saves the ride and stops without ending it
        Ride.settle(700) { false } // a ride shorter than half a second is not kept
        // Passing null stands for a task removal that comes without an intent.
        first.get().onTaskRemoved(null)
        // The DataStore flows are read inside settle with runBlocking. The check passes once an
        // active ride with more than 990 m is stored.
        assertTrue(Ride.settle { runBlocking { store.hasActiveRide.first() && (store.locationState.first()?.totalMeters ?: 0f) > 990f } })
        first.destroy()
        // Clears the in-memory ride, so the distance after resuming can only come from the store.
        repository.resetRepository()

        val model = viewModel()
        val routes = mutableListOf<Any>()
        // Only NavigateToRoute effects are kept, so the list shows where confirming the prompt
        // leads.
        CoroutineScope(Dispatchers.Main).launch { model.viewEffects.collect { if (it is BaseViewEffect.NavigateToRoute) routes += it.route } }
        assertEquals("resume_ride_confirmation_dialog", dialogTag(model))
        model.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        assertTrue(Ride.settle { routes.isNotEmpty() })
        // single() also checks that confirming navigates exactly once.
        assertTrue((routes.single() as RidingFragmentRoute).useRidingScreenV2)

        // The restarted service goes on from the saved distance
        val second = Robolectric.buildService(GpsServiceV2::class.java, Intent(app, GpsServiceV2::class.java)).create().startCommand(0, 1)
        // Gives the second service about a second to restore the saved state before the next fix
        // arrives.
        Ride.settle(1_000) { false }
        // 1 km beyond the saved fix, so the total is about 2,000 m, and 3.00 + 2 × 1.00 = 5.00.
        Ride.drive(2.0)
        assertTrue(Ride.settle { (repository.rideData.value?.distanceMeters ?: 0f) > 1_990f })
        assertEquals(5f, repository.rideData.value!!.totalCostAmount, 0.01f)
        second.withIntent(Intent(app, GpsServiceV2::class.java).setAction("PREPARE_STOP")).startCommand(0, 2)
        second.destroy()
        // runBlocking returns the value of its last expression, and JUnit needs a test method to
        // return nothing, so the block ends with Unit.
        Unit
    }
}
