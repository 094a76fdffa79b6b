package midanix.ridemeter.fleet

import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import com.google.android.libraries.places.api.model.Place
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.dispatchoutbound.DispatchOutboundViewModel
import midanix.ridemeter.screens.fleetmap.FleetMapViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 33: the owner picks a place on the fleet map, chooses the online driver nearest to it,
 * confirms, and follows the dispatch until the driver accepts it.
 */
@RunWith(RobolectricTestRunner::class)
class DispatchOutboundJobTest {
    @Test
    fun dispatchAnOnlineDriverAndFollowTheStatus() {
        Fleet.signIn()
        runBlocking {
            check(ApiService.getInstance().createFleet().isSuccessful)
            FleetRepository.getInstance().fetchFleet()
        }
        Fleet.setPremiumFleet(true)
        val driver = Fleet.Remote()
        val fleet = driver.join(checkNotNull(Fleet.fleetOrNull()).join_code)
        val socket = driver.goOnline(fleet.getString("fleet_id"))

        val map = FleetMapViewModel.Factory().create(FleetMapViewModel::class.java)
        map.startQueryingLocationUpdates()
        awaitUntil { map.uiState.value.fleetMembers.any { it.id == driver.id && it.isOnline } }

        map.onPlaceSelected(
            Place.builder().setId("place-1").setDisplayName("Times Square")
                .setFormattedAddress("Times Square, New York").setLocation(LatLng(40.7580, -73.9855)).build(),
        )
        map.onUserSelected(map.uiState.value.fleetMembers.first { it.id == driver.id })
        awaitUntil { map.uiState.value.generalAlertDialog != null }
        map.onConfirmDispatchClicked()
        awaitUntil { map.uiState.value.generalAlertDialog == null }

        val repository = DispatchRepository.getInstance()
        awaitUntil { repository.outboundDispatch.value?.target_user_id == driver.id }
        val dispatch = repository.outboundDispatch.value!!
        assertEquals(DispatchStatus.DISPATCHING, dispatch.dispatch_status)
        val outbound = DispatchOutboundViewModel.Factory(dispatch).create(DispatchOutboundViewModel::class.java)
        // The popup's frame ticks run on the main looper's clock, which moves only when idled forward.
        awaitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); outbound.uiState.value.frameCount > 0 }

        driver.api("dispatch/accept_dispatch", JSONObject().put("dispatch_id", dispatch.id))
        awaitUntil { outbound.uiState.value.dispatch.dispatch_status == DispatchStatus.ACCEPTED_DISPATCH }
        outbound.dismissDispatch()
        awaitUntil { repository.outboundDispatch.value == null }
        socket.close(1000, null)
    }
}
