/*
 * Turns a flow of numeric amounts into a flow of currency strings, formatted one by one during
 * collection.
 */
package midanix.ridemeter.custom_fare

import android.app.Application
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrencyFormatFlow2<T>(private val upstream: Flow<T>,
        private val application: Application) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Any element that is not a Number makes the collector's cast throw.
        upstream.collect(CurrencyFormatCollector2<T>(collector, application))
    }
}
