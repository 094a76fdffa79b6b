/*
 * For each incoming id, emits the trip that SqliteUtils returns for it; a null id passes on as
 * null without any lookup.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.SqliteUtils

class TripIdFlowCollector(private val downstream: FlowCollector<Trip?>) : FlowCollector<String?> {
	override suspend fun emit(value: String?) {
		downstream.emit(value?.let { SqliteUtils.getInstance().getTrip(it) })
	}

}
