/*
 * Reports an error raised while collecting realtime dispatch updates. It logs the error through
 * Sentry's logcat adapter and then sends it to SentryCrashReporter. The collector argument is
 * ignored.
 */
package midanix.ridemeter.repository

import io.github.jan.supabase.realtime.PostgresAction
import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.flow.FlowCollector

import midanix.ridemeter.logging.SentryCrashReporter

/** Handle error when collecting dispatches. */
internal suspend fun handleDispatchError(
    @Suppress("UNUSED_PARAMETER") collector: FlowCollector<PostgresAction.Update>,
    e: Throwable
) {
    SentryLogcatAdapter.e("SupabaseRealtimeRepository", "Error receiving dispatch", e)
    SentryCrashReporter.report(e)
}
