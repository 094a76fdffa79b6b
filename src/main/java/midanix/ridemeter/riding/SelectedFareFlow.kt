/*
 * Presents a RideService flow as a Flow of Fare; each collection runs the source through
 * SelectedFareCollector, so services without a selected fare are skipped.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService

class SelectedFareFlow(
    private val flow: Flow<RideService>
) : Flow<Fare> {
    override suspend fun collect(collector: FlowCollector<Fare>) {
        flow.collect(SelectedFareCollector(collector))
    }
}
