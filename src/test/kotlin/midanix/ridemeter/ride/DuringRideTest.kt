/*
 * Exercises the meter while a ride runs, on the new sheet view model and on the old GpsService
 * meter. sheet() builds the shared setup. It picks a fare with no minute rate and no minimum, so
 * only the base, distance, wait and fees add up. It also stores the Pro override and wait rate,
 * waits until the subscription repository reflects Pro, and resets the MeterRidingRepository
 * singleton before building the sheet. The tests then press buttons by test tag and confirm
 * dialogs. They check the repository's paused and waiting state and its recomputed
 * totalCostAmount.
 */
package midanix.ridemeter.ride

import android.content.Intent
import androidx.lifecycle.ViewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.models.RideService
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.riding.RidingRepository
import midanix.ridemeter.screens.riding.RidingViewModel
import org.robolectric.Robolectric
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.models.WaitInterval
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.meter.MeterRidingSheetViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The meter sheet: wait time (a Pro feature) stops the ride clock and is billed at the
 * wait rate, pause and resume, and a mid-ride fee is added to the fare.
 */
@RunWith(RobolectricTestRunner::class)
class DuringRideTest {
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The order matters: fare and preferences are written first, then Pro is awaited, then the
     * repository is reset and the sheet is created, so the sheet starts from this test's settings.
     */
    private fun sheet(pro: Boolean): Pair<MeterRidingSheetViewModel, MeterRidingRepository> {
        Ride.init()
        Ride.selectFare(Ride.fare(minuteRate = 0f, minimumFare = 0f))
        runBlocking {
            DataStoreRepository.getInstance().setMeterProOverride(pro)
            // 60 minor units are 0.60 a minute, the rate the wait dialog shows and the wait is
            // billed at.
            DataStoreRepository.getInstance().setWaitTimeRateMinorUnits(60) // 0.60 a minute
        }
        Ride.settle { SubscriptionRepository.getInstance().isMeterProEnabled.value == pro }
        // Clears ride state left in the singleton by another test, then resumes its duration.
        val repository = MeterRidingRepository.getInstance().apply { resetRepository(); resumeDuration() }
        val sheet = MeterRidingSheetViewModel.Factory().create(ViewModel::class.java) as MeterRidingSheetViewModel
        sheet.initialize()
        // Waits until initialize has produced buttons; button() would otherwise throw.
        Ride.settle { sheet.uiState.value.ctaButtons.isNotEmpty() }
        return sheet to repository
    }

    /**
     * single throws unless exactly one button carries the tag.
     */
    private fun MeterRidingSheetViewModel.button(tag: String) = uiState.value.ctaButtons.single { it.testTag == tag }

    @Test
    fun waitTimeStopsTheClockAndIsBilledAtTheWaitRate() = runBlocking {
        val (sheet, repository) = sheet(pro = true)
        sheet.button("wait_time_button").onClick!!()
        assertTrue(Ride.settle { sheet.uiState.value.generalAlertDialog != null })
        // The dialog's only message argument is the stored wait rate, 60 minor units formatted as
        // USD.
        assertEquals(CurrencyAmount(60, "USD").format(), sheet.uiState.value.generalAlertDialog!!.messageArgs.single())
        sheet.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        assertTrue(Ride.settle { sheet.uiState.value.isWaiting })
        // Starting a wait also pauses the repository, which is what stops the ride clock.
        assertTrue(repository.isPaused)

        // The wait ends: 2 minutes at 0.60 are billed on top of the 3.00 base
        sheet.button("pause_resume_button").onClick!!()
        assertTrue(Ride.settle { !sheet.uiState.value.isWaiting })
        assertFalse(repository.isPaused)
        // waitIntervals is private, so it is opened by reflection to set an exact length.
        val field = MeterRidingRepository::class.java.getDeclaredField("waitIntervals").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val waits = field.get(repository) as MutableList<WaitInterval>
        // The interval now starts 120 s before its end, so the wait is exactly 2 minutes whatever
        // time really passed.
        waits[0] = waits.single().copy(start_time_seconds = waits.single().end_time_seconds - 120)
        // Recomputes the fare with no new distance or points. Minute rate is 0 and the minimum is
        // 0, so the total is 3.00 + 2 × 0.60 = 4.20.
        repository.updateRideData(0f, emptyList())
        assertEquals(4.2f, repository.rideData.value!!.totalCostAmount, 0.01f)

        // A mid-ride fee goes into the fare
        repository.addMidRideFee("Airport", 2.5f)
        repository.updateRideData(0f, emptyList())
        // 4.20 + 2.50 fee = 6.70.
        assertEquals(6.7f, repository.rideData.value!!.totalCostAmount, 0.01f)
    }

    @Test
    fun pauseAsksFirstAndWaitTimeNeedsPro() {
        val (sheet, repository) = sheet(pro = false)
        // Without Pro, pause still opens a confirm dialog; the pause only happens on confirm.
        sheet.button("pause_resume_button").onClick!!()
        sheet.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        assertTrue(repository.isPaused)
        // Once paused the button switches to Primary; it is awaited because the ui state updates
        // asynchronously.
        assertTrue(Ride.settle { sheet.button("pause_resume_button").style == MeterButtonStyle.Primary })
        // Resuming needs no dialog, so the pause ends at once.
        sheet.button("pause_resume_button").onClick!!()
        assertFalse(repository.isPaused)

        // Without Pro the wait button opens the paywall, not the wait dialog
        sheet.button("wait_time_button").onClick!!()
        // The condition is never true, so settle runs to its limit of 500 and a late dialog would
        // have time to appear.
        Ride.settle(500) { false }
        assertNull(sheet.uiState.value.generalAlertDialog)
        assertFalse(repository.isWaiting.value)
    }

    @Test
    fun oldMeterDropsFixesWhileWaiting() {
        Ride.init()
        Ride.grantLocation()
        val fare = Ride.fare(minuteRate = 0f, minimumFare = 0f)
        Ride.selectFare(fare)
        runBlocking {
            DataStoreRepository.getInstance().setMeterProOverride(true)
            // A zero wait rate means the wait adds nothing, so the total shows only distance.
            DataStoreRepository.getInstance().setWaitTimeRateMinorUnits(0)
        }
        Ride.settle { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        val repository = RidingRepository.instance.apply { resetRepository() }
        val service = RideService(name = "Custom", serviceName = "Taximeter", options = mutableListOf(fare))
        val intent = Intent(app, GpsService::class.java).putExtra(app.getString(R.string.ride_service), service)
        // The GpsService gets the RideService under the ride_service string key and is started so
        // the old meter receives fixes.
        val controller = Robolectric.buildService(GpsService::class.java, intent).create().startCommand(0, 1)
        val riding = RidingViewModel.Factory().create(ViewModel::class.java) as RidingViewModel
        Ride.drive(0.0); Ride.drive(1.0)
        // Base 3.00 plus 1 km at 1.00 per km, with no minute rate and no minimum, gives 4.00.
        assertTrue(Ride.settle { repository.updateMeterViewEvent.value?.totalCost == CurrencyUtil.formatCurrency(4.0) })

        // Wait time: the button asks first, then fixes are dropped while the wait runs
        riding.onWaitTimeClicked()
        // The first click only opens the START_WAIT_TIME dialog; the wait starts on confirm.
        assertEquals(RidingOptionDialog.START_WAIT_TIME, riding.uiState.value.bottomSheetUiState.settingDialog)
        riding.onWaitTimeConfirmed()
        assertTrue(Ride.settle { riding.uiState.value.bottomSheetUiState.isResumeRideButtonVisible })
        Ride.drive(2.0)
        riding.resumeTrip()
        Ride.drive(3.0)
        // The condition is never true, so this only gives the service time to handle the last fix.
        Ride.settle(1_000) { false }
        // The single wait and resume leave exactly one interval.
        assertEquals(1, repository.waitIntervals.size)
        // The 1 km driven during the wait and the gap across it count no distance
        assertTrue(Ride.settle { repository.updateMeterViewEvent.value?.totalCost == CurrencyUtil.formatCurrency(4.0) })
        // Destroys the service so it does not keep running after the test.
        controller.destroy()
    }
}
