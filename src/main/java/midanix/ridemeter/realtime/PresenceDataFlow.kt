/*
 * Adapts an untyped upstream flow into a flow of FleetLocationPresence lists by passing every
 * upstream value to a PresenceCollector, which also holds the downstream collector, the cache map
 * and the channel.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.SupabaseRealtimeRepository

@OptIn(SupabaseInternal::class)
class PresenceDataFlow(
    private val upstream: Flow<Any>,
    private val cache: AtomicMutableMap<String, SupabaseRealtimeRepository.FleetLocationPresence>,
    private val channel: RealtimeChannel,
) : Flow<List<SupabaseRealtimeRepository.FleetLocationPresence>> {
    override suspend fun collect(collector: FlowCollector<List<SupabaseRealtimeRepository.FleetLocationPresence>>) {
        // Each collection builds a new PresenceCollector, but all of them share one cache
        // instance.
        upstream.collect(
            PresenceCollector(
                collector,
                cache,
                channel,
            ),
        )
    }
}
