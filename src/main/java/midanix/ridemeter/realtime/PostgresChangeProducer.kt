/*
 * Registers an insert-forwarding callback for the given join config, then holds the producer open.
 * When the producer closes, both the callback and the config's Postgres change are removed from
 * the channel.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@OptIn(SupabaseInternal::class)
internal suspend fun ProducerScope<PostgresAction.Insert>.producePostgresChanges(
    channel: RealtimeChannel,
    config: PostgresJoinConfig,
) {
    val id =
        channel.callbackManager.addPostgresCallback(
            config,
            InsertActionForwarder(this),
        )
    // The same config object is handed to the remover so that it can undo the change this producer
    // set up.
    awaitClose(PostgresChangeRemover(channel, id, config))
}
