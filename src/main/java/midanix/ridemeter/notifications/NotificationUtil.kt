package midanix.ridemeter.notifications

import android.content.Context
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.sql.JsonTypeConverters
import midanix.ridemeter.sql.SqliteUtils

/**
 * Each typeString must match the notification's type value exactly. Renaming a constant is
 * harmless, but changing a string stops that type from being recognised.
 */
object NotificationUtil {

    /**
     * Enum representing the different types of notifications we can receive.
     * Add new types here as they are needed.
     *
     * @property typeString The string value of the type as it appears in the notification data.
     */
    enum class NotificationType(val typeString: String) {
        DISPATCH_UPDATE("dispatch_update"),
        TRIP_ESTIMATE_WITH_DESTINATION("trip_id_for_estimate"),
        TRIP_UPDATE("trip_update"),
        FORCE_ONLINE("force_online");

        companion object {
            /**
             * Returns the NotificationType that corresponds to the given string, or null if no match is found.
             */
            fun from(typeString: String): NotificationType? {
                // Unknown or differently cased strings give null, so callers must handle null.
                return entries.find { it.typeString == typeString }
            }
        }
    }

    /**
     * Processes an incoming background dispatch notification.
     * Fetches the dispatch and the profiles of the dispatcher and the target user.
     */
    suspend fun processIncomingDispatchNotification(dispatchId: String, dispatcherUserId: String, targetUserId: String) {
        // 1. Fetch the full dispatch, and other important users info.
        // This call is placed in a repository layer:
        DispatchRepository.getInstance().getDispatch(dispatchId)
        ProfileRepository.getInstance().getProfile(dispatcherUserId)
        ProfileRepository.getInstance().getProfile(targetUserId)
    }

    suspend fun processTripEstimateWithDestinationNotification(tripId: String, destinationJson: String) {
        // 1. Fetch trip using tripId
        val trip = TripRepository.getInstance().getTrip(tripId)

        // 2. Parse destination JSON into ApiService.Place model
        val json = JsonTypeConverters.ignoreUnknownKeysJson
        // Malformed or mismatched JSON makes decodeFromString throw, and that exception leaves
        // this suspend function.
        val destination = json.decodeFromString<ApiService.Place>(destinationJson)
    }

    suspend fun processTripUpdate(tripId: String) {
        // A null trip stores nothing, so any existing local row is left unchanged.
        val trip = TripRepository.getInstance().getTrip(tripId)
        trip?.let {
            SqliteUtils.getInstance().insertTrip(it)
        }
    }

    suspend fun processForceOnline(context: android.content.Context) {
        DataStoreRepository.getInstance().setIsSharingWithFleet(true)
    }
}
