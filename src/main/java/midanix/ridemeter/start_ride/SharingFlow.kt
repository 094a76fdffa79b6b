package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

// Maps a preferences flow to a flow of whether the user shares with the fleet.
class SharingFlow(private val flow: Flow<UserPreferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits one flag per preferences value; equal consecutive flags are not filtered out.
        flow.collect(SharingFlowCollector(collector))
    }
}
