/*
 * Adapts a flow of presence actions into a flow of presence lists by wrapping each downstream
 * collector in a PresenceDataCollector. The given cache and channel are passed to it. Each collect
 * starts a new upstream collection, yet every collection updates the same shared cache.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.RealtimeChannel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.repository.SupabaseRealtimeRepository.FleetLocationPresence

/**
 * Maps PresenceAction flow to List<FleetLocationPresence> flow.
 */
@OptIn(SupabaseInternal::class)
class PresenceDataFlow(
    private val upstream: Flow<Any?>,
    private val cache: AtomicMutableMap<String, FleetLocationPresence>,
    private val channel: RealtimeChannel
) : Flow<List<FleetLocationPresence>> {

    override suspend fun collect(collector: FlowCollector<List<FleetLocationPresence>>) {
        // Since the cache is passed in rather than created per collect, a second collection starts
        // with whatever presences earlier collections left behind.
        upstream.collect(PresenceDataCollector(collector, cache, channel))
    }
}
