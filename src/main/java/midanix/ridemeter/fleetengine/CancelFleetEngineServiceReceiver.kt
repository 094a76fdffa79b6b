/*
 * Turns fleet sharing off when its broadcast arrives. It records the offline click for analytics,
 * then writes false to the stored sharing preference in a main-thread coroutine that onReceive
 * does not wait for.
 */
package midanix.ridemeter.fleetengine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.RealtimeConnectionFunnel
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository

class CancelFleetEngineServiceReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AnalyticsRepository.getInstance().track("stop_fleet_engine_service_through_notification")
        RealtimeConnectionFunnel.offlineClicked()
        CoroutineScope(Dispatchers.Main).launch {
            DataStoreRepository.getInstance().setIsSharingWithFleet(false)
        }
    }
}
