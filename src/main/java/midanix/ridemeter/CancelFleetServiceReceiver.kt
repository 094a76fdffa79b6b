package midanix.ridemeter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository

/**
 * The "cancel" action of the FleetService notification. FleetService watches isSharingWithFleet
 * and stops itself (and its restart alarm) once it turns false.
 */
class CancelFleetServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AnalyticsRepository.getInstance().track("stop_fleet_service_through_notification")
        RealtimeConnectionFunnel.offlineClicked()
        CoroutineScope(Dispatchers.Main).launch {
            DataStoreRepository.getInstance().setIsSharingWithFleet(false)
        }
    }
}
