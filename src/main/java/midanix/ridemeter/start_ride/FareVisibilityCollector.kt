/*
 * Turns each list of ride services into a view visibility value, passing VISIBLE downstream when
 * the list has any entries and GONE when it is empty.
 */
package midanix.ridemeter.start_ride

import android.view.View.GONE
import android.view.View.VISIBLE

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class FareVisibilityCollector(private val collector: FlowCollector<Int>) : FlowCollector<List<RideService>> {
    override suspend fun emit(value: List<RideService>) {
        collector.emit(
            if (value.isNotEmpty()) VISIBLE else GONE
        )
    }
}
