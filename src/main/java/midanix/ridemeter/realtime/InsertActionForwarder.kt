/*
 * Narrows realtime Postgres actions to inserts and pushes each insert into the producer scope
 * without suspending, dropping every other action type.
 */
package midanix.ridemeter.realtime

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope

internal class InsertActionForwarder(
    private val scope: ProducerScope<PostgresAction.Insert>,
) : (PostgresAction) -> Unit {
    override fun invoke(action: PostgresAction) {
        if (action is PostgresAction.Insert) {
            scope.trySend(action)
        }
    }
}
