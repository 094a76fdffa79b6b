/*
 * Watches notifications posted by other apps and, when one from a single fixed package has a title
 * containing any of three trip-start phrases, posts its own top-priority notification that opens
 * MeterActivity. The system calls onNotificationPosted for each posted notification once the user
 * grants this service notification access. createNotificationChannel runs before every post, so
 * the channel exists even for the first one.
 */
package midanix.ridemeter

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import midanix.ridemeter.screens.MeterActivity

@TargetApi(Build.VERSION_CODES.KITKAT)
class NotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != "com.ubercab") {
            return
        }
        val title: String
        val extras = sbn.notification.extras
        // The title extra may be a String, another CharSequence or absent; absent gives an empty
        // title, which matches no phrase.
        if (extras.get(Notification.EXTRA_TITLE) is String)
            title = extras.get(Notification.EXTRA_TITLE) as String
        else
            title = extras.get(Notification.EXTRA_TITLE)?.toString() ?: ""

        if (!(title.contains("You're on your way") || title.contains("Your Uber is on the way") || title.contains("Finding your Uber"))) return
        val intent = Intent(applicationContext, MeterActivity::class.java)
        // These flags bring an existing MeterActivity (the launcher; MainActivity of the older app) forward instead of stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0, intent, PENDING_INTENT_FLAGS)
        createNotificationChannel()
        val notificationBuilder = NotificationCompat.Builder(this, START_NOTIF_CHANNEL_ID)
            .setContentTitle("Click to Start UberMeter")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf())
            .setSmallIcon(R.drawable.ic_stat_car)
            .setContentIntent(pendingIntent)
        val manager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as (NotificationManager)
        // A fixed id means a later match replaces the shown notification instead of adding a
        // second one.
        manager.notify(R.id.notification_start, notificationBuilder.build())
    }

    /**
     * Removals are ignored, so the posted prompt stays after the source notification is dismissed.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {}

    private fun createNotificationChannel() {
        val name = getString(R.string.start_ride_notification_channel_name)
        val description = getString(R.string.start_ride_notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(START_NOTIF_CHANNEL_ID, name, importance)
        channel.description = description
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists does not make a duplicate, so repeating this
        // on every post is harmless.
        notificationManager.createNotificationChannel(channel)
    }

    companion object {

        private const val PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Android Oreo Notification Channel id.
        private const val START_NOTIF_CHANNEL_ID = "start_notification_channel_id"
    }
}
