/*
 * Wraps a nullable ride service flow so collectors receive names, resolved by RideNameCollector
 * with the application supplying the fallback string for null.
 */
package midanix.ridemeter.start_ride

import android.app.Application

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.models.RideService

class RideNameFlow(private val unsafeTransform: Flow<RideService?>, private val application: Application) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        unsafeTransform.collect(RideNameCollector(collector, application))
    }
}
