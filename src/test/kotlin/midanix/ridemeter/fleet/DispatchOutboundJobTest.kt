/*
 * Drives the owner's side of dispatching with the real MeterActivity and FleetMapViewModel against
 * the local server. The signed-in app user creates a fleet and gets Premium Fleet set. Two named
 * Fleet.Remote drivers join and show online over the realtime websocket. For each driver the loop
 * selects a place and the driver, confirms the alert dialog, and waits for the outbound dispatch
 * and its popup text. It then accepts on the driver's side and dismisses the popup, which must
 * clear the dispatch before the next pass.
 */
package midanix.ridemeter.fleet

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.fleetmap.FleetMapViewModel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The owner picks a place on the fleet map, chooses an online driver, confirms, and
 * follows the dispatch in MeterActivity's popup until the driver accepts it; a second dispatch,
 * to another driver, names that driver and follows its own status.
 */
@RunWith(RobolectricTestRunner::class)
class DispatchOutboundJobTest {
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun dispatchTwoOnlineDriversAndFollowEachStatus() {
        Fleet.signIn()
        runBlocking {
            check(ApiService.getInstance().createFleet().isSuccessful)
            FleetRepository.getInstance().fetchFleet()
        }
        Fleet.setPremiumFleet(true)
        val drivers = listOf("Ann Driver", "Bob Driver").map { name ->
            Fleet.Remote().apply { api("profile/update_profile", JSONObject().put("full_name", name)) } to name
        }
        // Each driver joins with the app user's join code and goes online in the fleet the server
        // returns. The sockets stay open until the end so presence lasts.
        val sockets = drivers.map { (driver) -> driver.goOnline(driver.join(checkNotNull(Fleet.fleetOrNull()).join_code).getString("fleet_id")) }
        val app = Fleet.App()
        val map = FleetMapViewModel.Factory().create(FleetMapViewModel::class.java)
        // Starts the location updates that fill fleetMembers with online status.
        map.startQueryingLocationUpdates()
        val repository = DispatchRepository.getInstance()

        for ((driver, name) in drivers) {
            app.await { map.uiState.value.fleetMembers.any { it.id == driver.id && it.isOnline } }
            map.onPlaceSelected(
                Place.builder().setId("place-1").setDisplayName("Times Square")
                    .setFormattedAddress("Times Square, New York").setLocation(LatLng(40.7580, -73.9855)).build(),
            )
            map.onUserSelected(map.uiState.value.fleetMembers.first { it.id == driver.id })
            // Selecting a driver raises a confirm dialog as generalAlertDialog, and confirming it
            // sends the dispatch.
            app.await { map.uiState.value.generalAlertDialog != null }
            map.onConfirmDispatchClicked()
            // Matching the target id keeps the second pass from reading the first driver's
            // dispatch.
            app.await { repository.outboundDispatch.value?.target_user_id == driver.id }
            val dispatch = repository.outboundDispatch.value!!
            app.await { app.activity.getString(R.string.outbound_dispatch_user, name) in app.texts() }

            driver.api("dispatch/accept_dispatch", JSONObject().put("dispatch_id", dispatch.id))
            app.await { app.activity.getString(R.string.outbound_dispatch_user_accepted, name) in app.texts() }
            app.await { repository.outboundDispatch.value?.dispatch_status == DispatchStatus.ACCEPTED_DISPATCH }
            app.click(app.withText(app.activity.getString(R.string.dismiss)))
            // Both the dispatch and its popup must be gone before the next driver is dispatched.
            app.await { repository.outboundDispatch.value == null && app.tagged("dispatch_outbound_screen") == null }
        }
        // 1000 is the normal websocket close code.
        sockets.forEach { it.close(1000, null) }
    }
}
