/*
 * Keeps a started service alive by scheduling one exact wakeup alarm, allowed in idle mode, that
 * starts the given service intent 20 seconds from now. The PendingIntent is kept in a field so
 * that cancelPendingAlarms can remove it later.
 */
package midanix.ridemeter.screens.ridingv2.gpsservice.managers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

class GpsAlarmManager(private val alarmManager: AlarmManager) {

    private var currentAlarmPendingIntent: PendingIntent? = null

    fun triggerKeepServiceOnAlarm(context: Context, startServiceIntent: Intent) {
        // The PendingIntent is stored before the permission check, so cancelling still works even
        // when no alarm was set.
        currentAlarmPendingIntent =
            PendingIntent.getService(
                context,
                0,
                startServiceIntent,
                PendingIntent.FLAG_IMMUTABLE,
            )

        // On Android 12 and later, without exact-alarm permission, the method returns without
        // scheduling anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return

        val interval = 20000L // Fixed 20 seconds interval
        val triggerAtMillis = SystemClock.elapsedRealtime() + interval

        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAtMillis,
            checkNotNull(currentAlarmPendingIntent),
        )
    }

    /**
     * Does nothing when nothing was stored. Clearing the field makes a second call a no-op.
     */
    fun cancelPendingAlarms() {
        currentAlarmPendingIntent?.let {
            alarmManager.cancel(it)
            currentAlarmPendingIntent = null
        }
    }
}
