/*
 * Forwards the selected fare of each RideService downstream; when a service has no selected fare,
 * emit returns early and nothing is sent for that value.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService

class SelectedFareCollector<T>(
    private val collector: FlowCollector<Fare>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return collector.emit((value as RideService).selectedFare ?: return)
    }
}
