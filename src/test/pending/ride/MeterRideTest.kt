package midanix.ridemeter.ride

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 7 on the new meter (riding-screen flag on): GpsServiceV2 feeds MeterRidingRepository with the
 * distance driven; the fare of the selected fare grows with it, and a wait pauses the ride clock.
 */
@RunWith(RobolectricTestRunner::class)
class MeterRideTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun newMeterFareGrowsWithDistanceAndPausesDuringWaits() = runBlocking {
        Ride.init()
        val repository = MeterRidingRepository.getInstance()
        val fare = Ride.fare(minuteRate = 0f, minimumFare = 0f)
        DataStoreRepository.getInstance().setSelectedFare(fare)
        repository.resumeDuration()

        repository.updateRideData(0f, emptyList())
        assertEquals(3.0f, repository.rideData.value!!.totalCostAmount, 0.01f)
        repository.updateRideData(5_000f, listOf(LatLng(52.0, 13.0), LatLng(52.045, 13.0)))
        assertEquals(8.0f, repository.rideData.value!!.totalCostAmount, 0.01f)
        assertEquals(5_000f, repository.rideData.value!!.distanceMeters, 0f)

        // A wait pauses the ride clock; stopping it keeps the interval for the fare
        repository.startWaitTime()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(repository.isPaused)
        repository.resumeTrip()
        assertFalse(repository.isPaused)
        repository.resetRepository()
    }
}
