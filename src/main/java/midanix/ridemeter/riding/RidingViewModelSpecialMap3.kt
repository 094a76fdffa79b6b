/*
 * Maps each upstream Fare to its distance rate formatted as currency, handing the per-value work
 * to RidingViewModelSpecialMap3Collector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RidingViewModelSpecialMap3(private val upstream: Flow<Any?>, private val viewModel: RidingViewModel) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(RidingViewModelSpecialMap3Collector(collector, viewModel))
  }
}
