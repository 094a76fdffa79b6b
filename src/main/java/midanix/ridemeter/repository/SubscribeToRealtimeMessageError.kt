/*
 * Handles failures on the realtime message stream by logging them through the Sentry Logcat
 * adapter and reporting them, without rethrowing.
 */
package midanix.ridemeter.repository

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.logging.SentryCrashReporter

internal suspend fun subscribeToRealtimeMessageError(
    collector: FlowCollector<SupabaseRealtimeRepository.Message>,
    throwable: Throwable
) {
    SentryLogcatAdapter.e("SupabaseRealtimeRepository", "Error receiving message", throwable)
    SentryCrashReporter.report(throwable)
}
