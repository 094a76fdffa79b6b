/*
 * Turns each presence action into a full snapshot. Leaving keys are removed from a shared
 * key-to-presence cache, and joining states are decoded into FleetLocationPresence and stored. The
 * whole cache is then emitted downstream as a list. Because the cache outlives any single emit,
 * each snapshot holds everyone currently present, not just the latest change.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.collections.AtomicMutableMap
import io.github.jan.supabase.realtime.PresenceAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

import kotlin.reflect.typeOf

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.repository.SupabaseRealtimeRepository.FleetLocationPresence

/**
 * Maintains cache of presences and emits accumulated state.
 */
@OptIn(SupabaseInternal::class)
class PresenceDataCollector(
    private val downstream: FlowCollector<List<FleetLocationPresence>>,
    private val cache: AtomicMutableMap<String, FleetLocationPresence>,
    private val channel: RealtimeChannel
) : FlowCollector<Any?> {

    override suspend fun emit(presenceAction: Any?) {
        // Any value that is not a PresenceAction, including null, makes this cast throw
        // ClassCastException.
        presenceAction as PresenceAction

        // Leaves are applied before joins. A key that appears in both within one action, such as
        // "a", is removed and then re-added with its new state.
        presenceAction.leaves.forEach { (key, _) ->
            cache.remove(key)
        }

        // Each join state is turned into a string and decoded with the client's realtime
        // serializer. If a state fails to decode, emit throws with the removals already applied
        // and nothing sent downstream.
        presenceAction.joins.forEach { (key, value) ->
            cache[key] =
                channel.supabaseClient.realtime.serializer
                    .decode(typeOf<FleetLocationPresence>(), value.state.toString())
        }

        // `toList` copies the values, so the downstream list does not change when the cache is
        // later updated.
        downstream.emit(cache.values.toList())
    }
}
