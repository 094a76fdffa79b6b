/*
 * Maintains a running presence roster: each action decodes its joins into a cache shared with the
 * caller, removes its leaves by key and emits the whole cache as a list. Because the cache
 * outlives each call, downstream gets full snapshots, not deltas.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.PresenceAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlin.reflect.typeOf
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.SupabaseRealtimeRepository

@OptIn(SupabaseInternal::class)
internal class PresenceCollector<T>(
    private val collector: FlowCollector<List<SupabaseRealtimeRepository.FleetLocationPresence>>,
    private val cache:
        AtomicMutableMap<String, SupabaseRealtimeRepository.FleetLocationPresence>,
    private val channel: RealtimeChannel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is not a PresenceAction, whatever
        // T is.
        val action = value as PresenceAction

        // A join for a key already in the cache overwrites the earlier entry, and a decode failure
        // is thrown out of emit.
        action.joins.forEach { (key, presence) ->
            cache[key] =
                channel.supabaseClient.realtime.serializer.decode(
                    typeOf<SupabaseRealtimeRepository.FleetLocationPresence>(), presence.state.toString(),
                )
        }
        // Leaves are applied after joins, so a key that appears in both within one action ends up
        // absent.
        action.leaves.forEach { (key, _) -> cache.remove(key) }

        val presentUsers = cache.values.toList()
        collector.emit(presentUsers)
    }
}
