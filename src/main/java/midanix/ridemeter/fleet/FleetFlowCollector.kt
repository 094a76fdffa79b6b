/*
 * Decodes the fleet JSON stored in each preferences value and passes the resulting Fleet, or null,
 * downstream for FleetFlow.
 */
package midanix.ridemeter.fleet

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.nullable
import midanix.ridemeter.api.ApiService.Fleet
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.sql.JsonTypeConverters

class FleetFlowCollector(private val collector: FlowCollector<Fleet?>) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        val fleetJsonString: String? = value.fleetJsonString
        var fleet: Fleet? = null
        if (fleetJsonString != null) {
            // The nullable serializer lets stored JSON null decode to null; malformed text throws
            // out of emit and ends the collection.
            fleet = JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString(
                Fleet.serializer().nullable,
                fleetJsonString,
            )
        }
        collector.emit(fleet)
    }
}
