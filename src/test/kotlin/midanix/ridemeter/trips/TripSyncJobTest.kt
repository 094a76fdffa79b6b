package midanix.ridemeter.trips

import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.notifications.MyFirebaseMessagingService
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Trips made without a connection are uploaded when the app resumes, and a trip_update
 * push makes the app fetch the trip from the server and store it.
 */
@RunWith(RobolectricTestRunner::class)
class TripSyncJobTest {
    @Before
    fun setUp() {
        Trips.signIn()
    }

    private fun serverTrips() = runBlocking {
        ApiService.getInstance().getTrips(ApiService.GetTripsRequest(cursor = null, limit = 10)).body()!!.trips
    }

    @Test
    fun tripsMadeOfflineAreUploadedOnResume() {
        val offline = Trips.localTrip()
        assertTrue(serverTrips().none { it.client_id == offline.client_id })
        // What MeterViewModel.onResume runs, on its IO dispatcher.
        assertTrue(runBlocking(Dispatchers.IO) { TripRepository.getInstance().syncTrips() })
        assertNotNull(db { it.getTrip(offline.client_id) }.server_id)
        assertTrue(serverTrips().any { it.client_id == offline.client_id })
    }

    @Test
    fun aTripUpdatePushStoresTheServersTrip() {
        val trip = runBlocking { TripRepository.getInstance().uploadTripSafely(Trips.localTrip()).getOrThrow() }
        assertFalse(db { it.getTrip(trip.client_id) }.is_paid)
        // Paid on the web or on another phone.
        runBlocking { ApiService.getInstance().markTripAsPaidWithCash(trip.client_id) }

        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val push = RemoteMessage.Builder("driver@fcm.googleapis.com")
            .addData("type", "trip_update")
            .addData("trip_id", trip.client_id)
            .build()
        service.onMessageReceived(push)
        awaitUntil { db { it.getTrip(trip.client_id) }.is_paid }
    }
}
