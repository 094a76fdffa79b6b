/*
 * A cold Flow of formatted percentages; each collect starts a fresh collection of the upstream
 * Float flow through FormattedPercentageCollector.
 */
package midanix.ridemeter.custom_fare

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FormattedPercentageFlow(private val upstream: Flow<Float>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FormattedPercentageCollector(collector))
    }
}
