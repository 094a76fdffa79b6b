package midanix.ridemeter.start_ride

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.preferences.UserPreferences

// Forwards only the fleet-sharing flag of each emitted preferences value.
class SharingFlowCollector<T>(private val collector: FlowCollector<Boolean>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: any emitted value that is not UserPreferences throws ClassCastException
        // here.
        collector.emit((value as UserPreferences).isSharingWithFleet)
    }
}
