/*
 * Maps each upstream Fare to a distance-unit string resource id through
 * RidingViewModelSpecialMap4Collector.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RidingViewModelSpecialMap4(private val upstream: Flow<Any?>) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect(RidingViewModelSpecialMap4Collector(collector))
  }
}
