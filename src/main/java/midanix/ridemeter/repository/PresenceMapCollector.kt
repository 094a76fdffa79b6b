/*
 * Lets a collector of profile-keyed presence maps receive an untyped presence map, re-keying each
 * emitted value before forwarding it.
 */
package midanix.ridemeter.repository

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.SupabaseRealtimeRepository.FleetLocationPresence

// re-keys the presence map by profile id
@Suppress("UNCHECKED_CAST")
class PresenceMapCollector<T>(private val thisUnsafeFlow: FlowCollector<Map<String, FleetLocationPresence?>>) : FlowCollector<T> {
  /**
   * A non-map value throws ClassCastException and a null profile_id throws IllegalStateException;
   * with duplicate profile ids, the last presence wins.
   */
  override suspend fun emit(value: T) = thisUnsafeFlow.emit(
    (value as Map<*, FleetLocationPresence>).values.associateBy { checkNotNull(it.profile_id) },
  )
}
