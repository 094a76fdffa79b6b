/*
 * Handles a realtime Postgres insert event by decoding the inserted row's JSON record into a
 * Dispatch and adding it to DispatchRepository.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.realtime.PostgresAction
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters
import midanix.ridemeter.repository.SupabaseRealtimeRepository

internal class InsertedDispatchHandler(private val repository: SupabaseRealtimeRepository) {
    suspend operator fun invoke(insert: PostgresAction.Insert) {
        // The decoder is JsonTypeConverters.ignoreUnknownKeysJson. A record that still fails to
        // decode throws out of invoke, and nothing is stored.
        val dispatch = JsonTypeConverters.ignoreUnknownKeysJson.decodeFromJsonElement(Dispatch.serializer(), insert.record)
        DispatchRepository.getInstance().insertItem(dispatch)
    }
}
