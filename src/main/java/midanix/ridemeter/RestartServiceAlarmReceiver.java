/*
 * Restarts the GPS service from a periodic alarm broadcast, or stops the alarm when the service is
 * no longer wanted. If saved preferences say the service should run but the system does not list
 * it as running, the receiver starts it again. If the service is not running and is not wanted,
 * the receiver cancels the alarm. When the service is already running, the receiver does nothing
 * either way.
 */
package midanix.ridemeter;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

// The root GpsService is the older copy of this service; the current build starts this one.
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService;

import midanix.ridemeter.utils.SharedPreferencesUtils;

public class RestartServiceAlarmReceiver extends BroadcastReceiver {
    /**
     * Scans every running service the system reports and compares fully qualified class names with
     * the imported GpsService; it returns false when none match.
     */
    private boolean isGpsServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GpsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceStarter = new Intent(context, GpsService.class);
        serviceStarter.putExtra("should_restart_service", true);

        if (SharedPreferencesUtils.shouldGpsServiceBeRunning(context) && !isGpsServiceRunning(context)) {
            Log.d("RestartServiceAlarm", "onReceive: restart");
            Answers.getInstance().logCustom(new CustomEvent("restarting service through alarm"));
            context.startService(serviceStarter);
        } else if (!isGpsServiceRunning(context)) {
            Log.d("RestartServiceAlarm", "onReceive: kill");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.cancel removes only alarms whose PendingIntent matches this one by
            // request code 0 and by the Intent's action, so the alarm must have been set with the
            // same pair.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("restart_service_alarm_receiver"), 0);
            alarmManager.cancel(pendingIntent);
        } else {
            Log.d("RestartServiceAlarm", "onReceive: nothing");
        }
    }
}
