/*
 * Converts each ride service to its display name and emits it downstream, falling back to the
 * application's R.string.ride text when no service is selected.
 */
package midanix.ridemeter.start_ride

import android.app.Application

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.R
import midanix.ridemeter.models.RideService

class RideNameCollector(
    private val collector: FlowCollector<String>,
    private val application: Application
) : FlowCollector<RideService?> {
    override suspend fun emit(value: RideService?) {
        collector.emit(
            value?.name ?: application.getString(R.string.ride)
        )
    }
}
