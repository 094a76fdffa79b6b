package midanix.ridemeter.fleet

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.notifications.MyFirebaseMessagingService
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import midanix.ridemeter.screens.dispatchincomingv2.IncomingDispatchViewModel as IncomingDispatchViewModelV2

/**
 * Job 34: a driver receives a dispatch, through Realtime or through a dispatch_update push; the
 * app shows it as incoming, and the driver accepts it (v1 screen) or declines it (v2 dialog).
 */
@RunWith(RobolectricTestRunner::class)
class IncomingDispatchJobTest {
    @Test
    fun aRealtimeDispatchIsAcceptedOnTheV1Screen() {
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        val realtime = SupabaseRealtimeRepository.getInstance()
        realtime.ensureRealtimeSubscription(me, Fleet.fleetId())
        awaitUntil { realtime.isSubscribed(Fleet.fleetId()) }
        val meter = Fleet.meter()

        val id = owner.dispatch(me)
        awaitUntil { meter.uiState.value.dispatches.any { it.id == id && it.dispatch_status == DispatchStatus.DISPATCHING } }
        val incoming = IncomingDispatchViewModel.Factory(id).create(IncomingDispatchViewModel::class.java)
        val seen = Fleet.collected(incoming.currentDispatchFlow)
        awaitUntil { seen.any { it != null } }
        awaitUntil { true }
        incoming.onAcceptClicked()
        awaitUntil { owner.dispatchStatus(id) == "accepted_dispatch" }
    }

    @Test
    fun aPushedDispatchIsDeclinedInTheV2Dialog() {
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        val meter = Fleet.meter()
        val id = owner.dispatch(me)

        val push = RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("type", "dispatch_update").addData("dispatch_id", id)
            .addData("dispatcher_user_id", owner.id).addData("target_user_id", me).build()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
        awaitUntil { meter.uiState.value.dispatches.any { it.id == id } }

        val dialog = IncomingDispatchViewModelV2.Factory(id, ApplicationProvider.getApplicationContext())
            .create(IncomingDispatchViewModelV2::class.java)
        dialog.onDeclineDispatchClicked()
        awaitUntil { dialog.uiState.value.generalAlertDialog != null }
        dialog.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { owner.dispatchStatus(id) == "cancelled" }
        assertEquals(null, dialog.uiState.value.generalAlertDialog)
    }
}
