/*
 * Turns a flow of trip ids into a flow of trips by wrapping each downstream collector in
 * TripIdFlowCollector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.Trip

class TripIdFlow(private val upstream: Flow<String?>) : Flow<Trip?> {

	override suspend fun collect(collector: FlowCollector<Trip?>) {
		upstream.collect(TripIdFlowCollector(collector))
	}
}
