package midanix.ridemeter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.riding.RidingRepository

/** Cancel action of the root GpsService's notification: ends the ride as the riding screen's stop does. */
class CancelServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AnalyticsRepository.getInstance().track("stop_ride_through_notification")
        // The service collects StopService, sets its stop flag and stops itself, so the trip is saved.
        RidingRepository.getInstance().stopService()
    }
}
