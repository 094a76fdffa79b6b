/*
 * Turns a realtime Postgres update into a Dispatch, decoded while ignoring unknown keys, and
 * passes it to insertItem, the same path that inserts take.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.realtime.PostgresAction
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.sql.JsonTypeConverters

internal suspend fun subscribeToRealtimeUpdate(update: PostgresAction.Update) {
    val dispatch = JsonTypeConverters.ignoreUnknownKeysJson.decodeFromJsonElement(Dispatch.serializer(), update.record)
    DispatchRepository.instance.insertItem(dispatch)
}
