/*
 * Builds and posts the onboarding reminder notification, and a tap on it opens MeterActivity.
 */
package midanix.ridemeter.screens.onboarding.notificationreminder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import midanix.ridemeter.R
import midanix.ridemeter.screens.MeterActivity

object OnboardingReminderNotification {
    
    fun show(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create intent to open MeterActivity
        val intent = Intent(context, MeterActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing MeterActivity forward by clearing the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("launched_from_onboarding_reminder", true)
        }
        
        // Request code 2001 keeps this activity PendingIntent separate from others;
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            2001, // Request code for onboarding reminder
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // On Android 8.0 and later, a channel with this id must already exist, or the notification
        // is not shown.
        val notification = NotificationCompat.Builder(context, "onboarding_reminder_channel")
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setContentTitle(context.getString(R.string.onboarding_reminder_title))
            .setContentText(context.getString(R.string.onboarding_reminder_text))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.onboarding_reminder_big_text))
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        
        // Reusing id 2001 replaces an earlier reminder instead of stacking a new one each day.
        notificationManager.notify(2001, notification)
    }
}
