/*
 * Calls ScheduledRideRepository and ScheduledRidingRepository directly for a fleet owner with
 * Premium Fleet, with no UI. One test takes a booked ride from unassigned through claim, start and
 * the Fleet Engine steps to completion, reading the trip status back after each step. The other
 * unassigns a claimed ride, checks that the server then refuses a step from this driver, and
 * cancels a second ride. The riding repository is a singleton, so it is reset and given the
 * started ride before stepping.
 */
package midanix.ridemeter.account

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.isRideInProgress
import midanix.ridemeter.models.isUnassigned
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.screens.ridingv2.ScheduledRidingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drive a scheduled ride through its Fleet Engine steps to completion. */
@RunWith(RobolectricTestRunner::class)
class ScheduledRidingTest {
    @After fun finishMainWork() {
        drainMainLooper()
        clearDeveloperOverrides()
        drainMainLooper()
    }

    private val rides = ScheduledRideRepository.getInstance()
    private val riding = ScheduledRidingRepository.getInstance()

    /**
     * Each read refreshes the trip first, so the status reflects the server after the step just
     * sent.
     */
    private fun tripStatus(rideId: String): String? = runBlocking {
        riding.refreshFleetEngineTrip(rideId)
        riding.fleetEngineTrip.value?.tripStatus
    }

    @Test
    fun drivesAClaimedRideFromPickupToDropoff() = runBlocking {
        val fleet = signInFleetOwnerWithPremiumFleet()
        val booked = bookRide(fleet.fleet_id)
        assertTrue(booked.isUnassigned)

        val claimed = rides.acceptScheduledRide(booked.id)
        assertEquals(RideStatus.CONFIRMED, claimed?.status)
        val started = rides.startScheduledRide(booked.id)
        assertNotNull(started)
        // The reset comes first so that state an earlier test left in this shared singleton does
        // not mix with this ride.
        riding.resetRepository()
        riding.setScheduledRide(started)
        assertTrue(riding.scheduledRide.value.isRideInProgress)

        assertNotNull(riding.enrouteToPickup(booked.id))
        assertEquals("ENROUTE_TO_PICKUP", tripStatus(booked.id))
        assertNotNull(riding.arrivedAtPickup(booked.id))
        assertEquals("ARRIVED_AT_PICKUP", tripStatus(booked.id))
        // pickedUp moves the trip straight to ENROUTE_TO_DROPOFF; there is no separate picked-up
        // status.
        assertNotNull(riding.pickedUp(booked.id))
        assertEquals("ENROUTE_TO_DROPOFF", tripStatus(booked.id))

        val completed = rides.completeScheduledRide(booked.id)
        assertEquals(RideStatus.COMPLETED, completed?.scheduled_ride?.status)
        // The status itself rules out unassigning once a ride is completed.
        assertFalse(RideStatus.COMPLETED.isUnassignAllowed)
    }

    @Test
    fun aClaimedRideCanBeUnassignedOrCancelledButNotSteppedByAnotherDriver() = runBlocking {
        val fleet = signInFleetOwnerWithPremiumFleet()
        val first = bookRide(fleet.fleet_id)
        rides.acceptScheduledRide(first.id)
        val unassigned = rides.unassignScheduledRide(first.id)
        assertTrue(unassigned.isUnassigned)

        // Not assigned to this driver any more: the server refuses the step.
        assertNull(riding.enrouteToPickup(first.id))

        val second = bookRide(fleet.fleet_id, riderPhone = "+12015550124")
        rides.acceptScheduledRide(second.id)
        // A claimed ride can still be cancelled by the driver, ending as CANCELED.
        assertEquals(RideStatus.CANCELED, rides.cancelScheduledRide(second.id)?.status)
    }
}
