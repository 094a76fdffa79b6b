/*
 * Projects an upstream flow of meter view update events onto their distance strings.
 */
package midanix.ridemeter.riding

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RidingViewModelSpecialMap6(private val upstream: Flow<Any?>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(RidingViewModelSpecialMap6Collector(collector))
  }
}
