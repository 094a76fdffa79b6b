package midanix.ridemeter.realtime

import io.github.jan.supabase.realtime.PostgresAction
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

internal class InsertedDispatchHandler(private val repository: SupabaseRealtimeRepository) {
    suspend operator fun invoke(insert: PostgresAction.Insert) {
        // Unknown keys in the inserted record are ignored, so extra columns don't break decoding.
        val dispatch = JsonTypeConverters.ignoreUnknownKeysJson.decodeFromJsonElement(Dispatch.serializer(), insert.record)
        DispatchRepository.getInstance(repository.application).insertItem(dispatch)
    }
}
