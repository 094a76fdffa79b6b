/*
 * Wraps an upstream flow so that collecting it yields presence maps keyed by profile id, with
 * PresenceMapCollector doing the conversion.
 */
package midanix.ridemeter.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.SupabaseRealtimeRepository.FleetLocationPresence

class PresenceMapFlow<T>(private val thisUnsafeTransform: Flow<T>) : Flow<Map<String, FleetLocationPresence?>> {
  /**
   * Each collect call collects the upstream afresh through a new PresenceMapCollector.
   */
  override suspend fun collect(collector: FlowCollector<Map<String, FleetLocationPresence?>>) = thisUnsafeTransform.collect(PresenceMapCollector(collector))
}
