/*
 * Restarts the GPS service from a broadcast, and first logs the ride state that the broadcast
 * carries as an analytics event. The incoming Intent itself is redirected to the service, so every
 * extra it holds reaches the restarted service unchanged.
 */
package midanix.ridemeter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

// The root GpsService is the older copy of this service; the current build starts this one.
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Location lastLocation = intent.getParcelableExtra("last_location");
        // An absent extra reads as 0 here, so the event records zero rather than failing.
        final float totalMeters = intent.getFloatExtra("total_meters", 0);
        final float totalCost = intent.getFloatExtra("total_cost", 0);
        final long startTime = intent.getLongExtra("start_time", 0);

        CustomEvent customEvent = new CustomEvent("service restarted");
        customEvent.putCustomAttribute("meters", totalMeters);
        customEvent.putCustomAttribute("total_cost", totalCost);
        customEvent.putCustomAttribute("start_time", startTime);

        // The location attribute is left out entirely when no last location was sent.
        if (lastLocation != null) {
            customEvent.putCustomAttribute("location", "lat " + lastLocation.getLatitude() + " lon " + lastLocation.getLongitude());
        }

        Answers.getInstance().logCustom(customEvent);

        // Pointing the received intent at the service makes it explicit while it keeps all of its
        // extras.
        intent.setComponent(new ComponentName(context, GpsService.class));
        context.startService(intent);
    }
}
