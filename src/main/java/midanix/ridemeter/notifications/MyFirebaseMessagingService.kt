/*
 * Handles incoming push messages and token refreshes. Intercom pushes go to Intercom's client and
 * stop there. Any other message is sorted by its "type" field into one of four known kinds, and
 * each kind starts its own IO coroutine that calls the matching NotificationUtil handler. A
 * handler is skipped without notice when a field it needs is missing. A refreshed token is passed
 * to ProfileRepository.
 */
package midanix.ridemeter.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.notifications.NotificationUtil.NotificationType
import midanix.ridemeter.notifications.NotificationUtil.NotificationType.DISPATCH_UPDATE
import midanix.ridemeter.notifications.NotificationUtil.NotificationType.FORCE_ONLINE
import midanix.ridemeter.notifications.NotificationUtil.NotificationType.TRIP_ESTIMATE_WITH_DESTINATION
import midanix.ridemeter.notifications.NotificationUtil.NotificationType.TRIP_UPDATE
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.ProfileRepository

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data: Map<String, String> = remoteMessage.data
        // Intercom messages return early, so they never reach the type lookup below, even if they
        // carry a "type" key.
        if (IntercomPushClient().isIntercomPush(data)) {
            IntercomPushClient().handlePush(application, data)
            return
        }

        // These keys are read for every message, but the three dispatch ids are only used by the
        // DISPATCH_UPDATE branch.
        val type = remoteMessage.data["type"]
        val dispatchId = remoteMessage.data["dispatch_id"]
        val dispatcherUserId = remoteMessage.data["dispatcher_user_id"]
        val targetUserId = remoteMessage.data["target_user_id"]

        // A missing "type" is looked up as an empty string instead of failing, so it falls to the
        // null branch like any other unrecognized value.
        when (NotificationType.from(type ?: "")) {
            DISPATCH_UPDATE -> {
                // Offload processing to a background coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    // Tracking runs before the checks, so a dispatch update that lacks an id is
                    // still counted before it is ignored inside the
                    // coroutine.
                    AnalyticsRepository.getInstance().track("dispatch_update")
                    NotificationUtil.processIncomingDispatchNotification(
                        dispatchId ?: return@launch,
                        dispatcherUserId ?: return@launch,
                        targetUserId ?: return@launch,
                    )
                }
            }
            TRIP_UPDATE -> {
                // Each branch launches in a new standalone scope, so its work keeps running after
                // onMessageReceived returns.
                CoroutineScope(Dispatchers.IO).launch {
                    // A trip update without "trip_id" returns here and is not processed.
                    val tripId = remoteMessage.data["trip_id"] ?: return@launch
                    NotificationUtil.processTripUpdate(tripId)
                }
            }
            FORCE_ONLINE -> {
                CoroutineScope(Dispatchers.IO).launch {
                    // The application context is passed instead of the service itself, so the
                    // handler is not given the service instance.
                    NotificationUtil.processForceOnline(applicationContext)
                }
            }
            TRIP_ESTIMATE_WITH_DESTINATION -> {
                CoroutineScope(Dispatchers.IO).launch {
                    val tripId = remoteMessage.data["trip_id"]
                    val destination = remoteMessage.data["destination"]

                    // Logged before the null checks, so a missing field shows as null here before the
                    // coroutine returns.
                    Log.d("MyFirebaseMessagingService", "tripId: $tripId, destination: $destination")

                    NotificationUtil.processTripEstimateWithDestinationNotification(
                        tripId ?: return@launch,
                        destination ?: return@launch,
                    )
                }
            }
            null -> {
                // Unknown type — ignore
            }
        }
    }

    override fun onNewToken(token: String) {
        // The parent call runs first, then the new token is handed on for the profile to record.
        super.onNewToken(token)
        ProfileRepository.getInstance().onNewFcmToken(token)
    }
}
