/*
 * Maps each upstream Fare to its base amount formatted as currency, using a new
 * RidingViewModelSpecialMap5Collector for every collection.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RidingViewModelSpecialMap5(private val upstream: Flow<Any?>, private val viewModel: RidingViewModel) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(RidingViewModelSpecialMap5Collector(collector, viewModel))
  }
}
