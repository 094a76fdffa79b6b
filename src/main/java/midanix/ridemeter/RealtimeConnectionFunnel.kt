package midanix.ridemeter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository

/**
 * Tracks where the user's attempt to go online sits on the path to the
 * realtime subscription.
 *
 *   online_button_clicked  →  realtime_subscribed
 *                          →  realtime_subscribe_timeout
 *                          →  went_offline_before_subscribed
 *
 * `onlineClicked()` and `offlineClicked()` are intent signals. Going offline is
 * also observed separately via `observeJob`, which watches DataStore's
 * `isSharingWithFleet` flow and fires `onWentOffline()` whenever it transitions
 * to `false`. This covers every true→false transition regardless of what wrote
 * the state, without instrumenting every write site.
 */
object RealtimeConnectionFunnel {
    private val scope = CoroutineScope(Dispatchers.IO)
    private var observeJob: Job? = null
    private var funnelStarted = false
    private var subscribed = false

    fun initialize() {
        // Repeated calls keep a single collector.
        if (observeJob != null) return
        observeJob = scope.launch {
            // The first value also passes, so starting while offline calls onWentOffline, which
            // tracks nothing without a click.
            DataStoreRepository.getInstance().userPreferencesFlow
                .map { it.isSharingWithFleet }
                .distinctUntilChanged()
                .filter { !it }
                .collect {
                    onWentOffline()
                }
        }
    }

    @Synchronized
    fun onlineClicked() {
        AnalyticsRepository.getInstance().track("online_button_clicked")
        funnelStarted = true
        subscribed = false
    }

    @Synchronized
    fun realtimeSubscribed() {
        // Each click gets at most one end event; after success or timeout, later signals are
        // ignored until the next onlineClicked.
        if (!funnelStarted || subscribed) return
        AnalyticsRepository.getInstance().track("realtime_subscribed")
        subscribed = true
        funnelStarted = false
    }

    fun offlineClicked() {
        AnalyticsRepository.getInstance().track("offline_button_clicked")
        // The DataStore observer may call onWentOffline again for the same change; funnelStarted
        // is false by then, so the event is tracked once.
        onWentOffline()
    }

    @Synchronized
    fun realtimeSubscribeTimeout() {
        if (!funnelStarted || subscribed) return
        AnalyticsRepository.getInstance().track("realtime_subscribe_timeout")
        // Also report the timeout to Sentry as an error.
        SentryCrashReporter.report(IllegalStateException("Realtime subscription timed out"))
        // subscribed stays false but funnelStarted is cleared, so a later subscribe or offline
        // reports nothing for this click.
        funnelStarted = false
    }

    @Synchronized
    internal fun onWentOffline() {
        if (funnelStarted && !subscribed) {
            AnalyticsRepository.getInstance().track("went_offline_before_subscribed")
        }
        funnelStarted = false
        subscribed = false
    }
}
