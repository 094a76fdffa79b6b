/*
 * Drives CreateScheduledRideViewModel the way the create screen does and checks its uiState. Two
 * tests sign a new fleet owner in against the stub server, take the first create click to the
 * RECEIPT estimate, and then book or switch options. The rest check form validation without going
 * past the form. Teardown drains the main looper around clearing the overrides, so that the shared
 * DataStore is not left mid-edit.
 */
package midanix.ridemeter.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.Fare
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.screens.createscheduledride.CreateRideStep
import midanix.ridemeter.screens.createscheduledride.CreateScheduledRideViewModel
import midanix.ridemeter.screens.createscheduledride.LocationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create a scheduled ride; the form's validation first. */
@RunWith(RobolectricTestRunner::class)
class CreateScheduledRideTest {
    @After fun finishMainWork() {
        // The first drain finishes view-model edits on Main. The second drain runs work that the
        // override reset queued.
        drainMainLooper()
        clearDeveloperOverrides()
        drainMainLooper()
    }

    /**
     * Kotlin runs initializers in textual order, so this sets the singletons up before the view
     * model below is created.
     */
    init { initAccountSingletons() }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = CreateScheduledRideViewModel.Factory(app).create(CreateScheduledRideViewModel::class.java)
    /**
     * A getter, so each use reads the state as it is now.
     */
    private val state get() = vm.uiState.value

    private val pickup = LocationInfo("Union Square", "Union Square", null, 37.7880, -122.4075)
    private val dropoff = LocationInfo("Ferry Building", "Ferry Building", null, 37.7955, -122.3937)

    /**
     * Fills the fields that make isFormValid true. The email is left blank, which the validation
     * accepts.
     */
    private fun fillValidForm() {
        vm.onRiderFirstNameChanged("Ada")
        vm.onRiderPhoneNumberChanged("+12015550123")
        vm.onPickupLocationSelected(pickup)
        vm.onDropoffLocationSelected(dropoff)
        // Two hours ahead keeps the time in the future for the whole test.
        vm.onScheduledTimeChanged(Instant.now().plusSeconds(7200).toString())
    }

    @Test
    fun booksARideFromTheEstimate() {
        val fleet = signInFleetOwnerWithPremiumFleet()
        fillValidForm()
        vm.onPassengerCountChanged(3)
        vm.onNotesChanged("Two suitcases")
        assertTrue(state.isFormValid)

        // With a valid form, the first click fetches an estimate and moves to RECEIPT. The second
        // click below books with estimateId.
        vm.onCreateRideClicked()
        idleUntil { state.currentStep == CreateRideStep.RECEIPT }
        assertTrue(state.formattedRideOptions.isNotEmpty())
        assertTrue(state.estimateId != null)

        vm.onCreateRideClicked()
        // Booking finishes off the test thread, so this polls the fleet's first page, allowing 20
        // s.
        idleUntil(20_000) {
            runBlocking {
                ScheduledRideRepository.getInstance()
                    .fetchScheduledRidesPage(fleet.fleet_id, ScheduledRideRepository.PaginationParams())
                    .getOrNull()?.rides?.isNotEmpty() == true
            }
        }
        // single() also checks that the new fleet holds exactly this one ride.
        val ride = runBlocking {
            ScheduledRideRepository.getInstance()
                .fetchScheduledRidesPage(fleet.fleet_id, ScheduledRideRepository.PaginationParams()).getOrThrow().rides.single()
        }
        assertEquals("Ada", ride.rider?.first_name)
    }

    @Test
    fun theRideOptionPickedIsTheOneBooked() {
        val fleet = signInFleetOwnerWithPremiumFleet()
        // This adds a second fleet fare next to the one that signInFleetOwnerWithPremiumFleet
        // stored, so the estimate offers two options.
        runBlocking(Dispatchers.IO) {
            FareRepository.getInstance().upsertFare(
                Fare(base = 9f, minuteRate = 1f, safeRideFee = 0f, minimumFare = 0f, metric = true, displayName = "Van",
                    distanceRate = 2f, currencyCode = "USD", isFromFleet = true, fleet_id = fleet.fleet_id),
            )
        }
        fillValidForm()
        vm.onCreateRideClicked()
        idleUntil { state.currentStep == CreateRideStep.RECEIPT }
        assertEquals(2, state.formattedRideOptions.size)

        // Choosing option 1 changes estimateId to that option's preview id, so a booking would use
        // it.
        vm.onRideOptionSelected(1)
        assertEquals(state.formattedRideOptions[1].originalPreview.tripPreviewWithReceiptInfo.id, state.estimateId)
    }

    @Test
    fun anEmptyFormShowsItsErrorsAndStaysOnTheForm() {
        // No sign-in is needed here: validation stops the click before any request.
        assertFalse(state.isFormValid)
        vm.onCreateRideClicked()
        assertTrue(state.isValidationErrorsVisible)
        assertEquals(CreateRideStep.FORM, state.currentStep)
        // The button is not loading, which shows no request was started.
        assertFalse(state.isButtonLoading)
    }

    @Test
    fun aPhoneNumberMustBeCompleteAndInternational() {
        fillValidForm()
        assertTrue(state.isFormValid)
        // A number that is too short fails, and so does a complete one without a leading +. A
        // complete number with another country code passes.
        vm.onRiderPhoneNumberChanged("+1415")
        assertFalse(state.isFormValid)
        vm.onRiderPhoneNumberChanged("2015550123")
        assertFalse(state.isFormValid)
        vm.onRiderPhoneNumberChanged("+442070313000")
        assertTrue(state.isFormValid)
    }

    @Test
    fun aTimeInThePastOrAnInvalidEmailIsRejected() {
        fillValidForm()
        // A time one minute in the past fails, and a time ten minutes ahead passes again.
        vm.onScheduledTimeChanged(Instant.now().minusSeconds(60).toString())
        assertFalse(state.isScheduledTimeValid)
        assertFalse(state.isFormValid)
        vm.onScheduledTimeChanged(Instant.now().plusSeconds(600).toString())
        vm.onRiderEmailChanged("not-an-email")
        assertFalse(state.isFormValid)
        // An email is optional: blank is valid, a malformed one is not.
        vm.onRiderEmailChanged("")
        assertTrue(state.isFormValid)
    }

    @Test
    fun passengersStayBetweenOneAndFiveAndStopsKeepOneBlankSlot() {
        // The count is clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        vm.onPassengerCountChanged(0)
        assertEquals(1, state.passengerCount)
        vm.onPassengerCountChanged(9)
        assertEquals(5, state.passengerCount)

        // The stop list always ends with one empty slot. Filling slot 0 appends a null, and
        // clearing it leaves a single null.
        vm.onStopLocationSelected(0, pickup)
        assertEquals(listOf(pickup, null), state.stopLocations)
        vm.onStopLocationCleared(0)
        assertEquals(listOf<LocationInfo?>(null), state.stopLocations)
    }
}
