/*
 * Turns a realtime Postgres insert into a Dispatch, decoding with a Json that ignores unknown
 * keys, and stores it through the shared DispatchRepository.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.realtime.PostgresAction
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

internal suspend fun subscribeToRealtimeInsert(insert: PostgresAction.Insert) {
    val dispatch = JsonTypeConverters.ignoreUnknownKeysJson.decodeFromJsonElement(Dispatch.serializer(), insert.record)
    DispatchRepository.instance.insertItem(dispatch)
}
