package midanix.ridemeter.ride

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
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
 * Job 10: a meter ride that was interrupted (its state is in the "ride_state" DataStore) is offered
 * for resuming; deleting it asks once more, then closes the prompt.
 */
@RunWith(RobolectricTestRunner::class)
class ResumeRideTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = RideStateDataStore.getInstance(app)

    private fun viewModel(): ResumeRideViewModel {
        Ride.init()
        return ResumeRideViewModel.Factory(app).create(ViewModel::class.java) as ResumeRideViewModel
    }

    private fun dialogTag(model: ResumeRideViewModel, previous: String? = null): String? {
        Ride.settle { model.uiState.value.generalAlertDialog.let { it != null && it.testTag != previous } }
        return model.uiState.value.generalAlertDialog?.testTag
    }

    @Test
    fun interruptedRideIsOfferedAndCanBeDeleted() = runBlocking {
        store.saveRideState(RideState(elapsedTimeBeforeCurrent = 120_000, waitIntervals = listOf(WaitInterval("w", 10, 70, 0.5f))))
        val model = viewModel()
        assertEquals("resume_ride_confirmation_dialog", dialogTag(model))

        // "Delete" asks for confirmation first
        model.uiState.value.generalAlertDialog!!.getOnDismissButtonTappedWithAnalytics().invoke()
        assertEquals("resume_ride_delete_confirmation_dialog", dialogTag(model, "resume_ride_confirmation_dialog"))

        model.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        Ride.settle { model.uiState.value.generalAlertDialog == null }
        assertNull(model.uiState.value.generalAlertDialog)
    }

    @Test
    fun noDialogWithoutAnInterruptedRide() = runBlocking {
        store.clearRideAndLocationState()
        val model = viewModel()
        Ride.settle(500) { false }
        assertNull(model.uiState.value.generalAlertDialog)
    }
}
