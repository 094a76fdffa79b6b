/*
 * Sends a dispatch from a remote fleet owner to the signed-in driver and follows it to the
 * dispatch status on the server. The first test receives the dispatch over Realtime and accepts it
 * through IncomingDispatchViewModel. The second turns on the v2 dialog with a remote config
 * override and delivers a dispatch_update push straight to the messaging service. It then declines
 * by tapping the drawn dialog and its confirmation.
 */
package midanix.ridemeter.fleet

import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.notifications.MyFirebaseMessagingService
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A driver receives a dispatch, through Realtime or through a dispatch_update push; the
 * app shows it as incoming, and the driver accepts it (v1 screen) or declines it (v2 dialog, as
 * MeterActivity draws it, through its confirmation).
 */
@RunWith(RobolectricTestRunner::class)
class IncomingDispatchJobTest {
    @Test
    fun aRealtimeDispatchIsAcceptedOnTheV1Screen() {
        // signIn returns the signed-in user's id, which serves as the dispatch target and the
        // push's target_user_id.
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        val realtime = SupabaseRealtimeRepository.getInstance()
        realtime.ensureRealtimeSubscription(me, Fleet.fleetId())
        // The dispatch is sent only after the subscription reports ready, so its Realtime event
        // has a listener.
        awaitUntil { realtime.isSubscribed(Fleet.fleetId()) }
        val meter = Fleet.meter()

        val id = owner.dispatch(me)
        awaitUntil { meter.uiState.value.dispatches.any { it.id == id && it.dispatch_status == DispatchStatus.DISPATCHING } }
        val incoming = IncomingDispatchViewModel.Factory(id).create(IncomingDispatchViewModel::class.java)
        val seen = Fleet.collected(incoming.currentDispatchFlow)
        awaitUntil { seen.any { it != null } }
        awaitUntil { true }
        incoming.onAcceptClicked()
        // Acceptance is checked on the server, where the status must become accepted_dispatch.
        awaitUntil { owner.dispatchStatus(id) == "accepted_dispatch" }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun aPushedDispatchIsDeclinedInTheV2Dialog() {
        val me = Fleet.signIn()
        val owner = Fleet.Remote()
        Fleet.joinInApp(owner.createFleet().getString("join_code"))
        // Set before the app starts, so MeterActivity draws the v2 dialog.
        runBlocking { RemoteConfigRepository.getInstance().updateRemoteConfigOverride("android_dispatch_incoming_v2", "true") }
        val app = Fleet.App()
        val id = owner.dispatch(me)

        val push = RemoteMessage.Builder("app@fcm.googleapis.com")
            .addData("type", "dispatch_update").addData("dispatch_id", id)
            .addData("dispatcher_user_id", owner.id).addData("target_user_id", me).build()
        // The push goes directly to onMessageReceived on a created service, with no delivery
        // through FCM.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
        // The button is found by its localized text, read from the activity's resources.
        val decline = app.activity.getString(R.string.decline)
        app.await { app.tagged("incoming_dispatch_dialog") != null && app.withText(decline) != null }

        // Decline asks first; its confirmation declines the dispatch on the server and closes the dialog.
        app.click(app.withText(decline))
        val confirm = "incoming_dispatch_decline_confirmation_dialog_confirm_button"
        app.await { app.tagged(confirm) != null }
        app.click(app.tagged(confirm))
        // Waits for the server status cancelled and for both the dialog and its confirmation to be
        // gone.
        app.await { owner.dispatchStatus(id) == "cancelled" && app.tagged("incoming_dispatch_dialog") == null && app.tagged(confirm) == null }
    }
}
