/*
 * Turns the upstream flow into a String flow by routing each collection through a
 * FormattedMinuteRateCollector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RidingViewModelSpecialMap2(private val upstream: Flow<Any?>, private val viewModel: RidingViewModel) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collect call builds a fresh collector, so no state is shared between collections.
    upstream.collect(FormattedMinuteRateCollector(collector, viewModel))
  }
}
