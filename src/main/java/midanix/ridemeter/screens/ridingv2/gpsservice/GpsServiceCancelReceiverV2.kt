package midanix.ridemeter.screens.ridingv2.gpsservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import midanix.ridemeter.repository.AnalyticsRepository

class GpsServiceCancelReceiverV2 : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AnalyticsRepository.getInstance().track("stop_ride_through_notification")
        // The PREPARE_STOP start is sent before stopService so that onDestroy sees the stop flag
        // set, and completes the ride instead of reporting a crash.
        val serviceIntent = Intent(context, GpsServiceV2::class.java)
        // Mark the upcoming stop as intended by the user
        serviceIntent.setAction("PREPARE_STOP")
        context.startService(serviceIntent)
        // Stop the service, which runs its onDestroy
        context.stopService(Intent(context, GpsServiceV2::class.java))
    }
}
