/*
 * Registers three notification channels with the given NotificationManager. The dispatch channel
 * uses high importance, a bundled raw sound in place of the default, and a long vibration pattern.
 * The permission and onboarding-reminder channels use default importance with Android's standard
 * sound and vibration. Notifications posted to these channel ids pick up these settings.
 */
package midanix.ridemeter.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri

object NotificationChannels {
    fun setUpNotifications(packageName: String, notificationManager: NotificationManager) {
        // Don't use the default notification sound
        val audioAttributes =
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        // The same text serves as the channel's user-visible name and its description.
        val descriptionText = "Dispatch Notification"
        val mChannel =
            NotificationChannel(
                "dispatch_notification",
                descriptionText,
                NotificationManager.IMPORTANCE_HIGH,
            )
        mChannel.description = descriptionText
        // The URI points to a raw resource named dispatch_notification inside the package passed
        // in, so the caller's packageName must be the one that bundles that file.
        val notificationSoundUri = Uri.parse("android.resource://$packageName/raw/dispatch_notification")
        mChannel.setSound(notificationSoundUri, audioAttributes)
        // Vibrate using a pre-defined pattern of [wait, vibrate, wait, vibrate ...]
        mChannel.vibrationPattern =
            longArrayOf(
                0,
                250,
                250,
                250,
                // repeat 16 times
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
                250,
            )
        // Sound and vibration must be set before this call, because they are copied into the
        // channel when it is created.
        notificationManager.createNotificationChannel(mChannel)


        // No sound or vibration is set here, so the default-importance behaviour applies.
        val permissionChannel =
            NotificationChannel(
                "permission_channel_id",
                "PermissionChannel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        permissionChannel.description = "Channel for permission request notifications"
        notificationManager.createNotificationChannel(permissionChannel)


        val onboardingReminderChannel =
            NotificationChannel(
                "onboarding_reminder_channel",
                "Onboarding Reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        onboardingReminderChannel.description = "Daily reminders to complete onboarding setup"
        notificationManager.createNotificationChannel(onboardingReminderChannel)
    }
}
