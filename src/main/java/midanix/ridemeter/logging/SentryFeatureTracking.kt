/*
 * Records each Riding Screen V2 action as an INFO breadcrumb under its own category, attached to
 * later Sentry events.
 */
package midanix.ridemeter.logging

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Feature tracking helper for Sentry.
 */
object SentryFeatureTracking {

    /**
     * Track Riding Screen V2 feature usage.
     */
    fun trackRidingScreenV2Usage(
        action: String,
        additionalData: Map<String, String> = emptyMap()
    ) {
        val breadcrumb = Breadcrumb().apply {
            level = SentryLevel.INFO
            category = "feature.riding_screen_v2"
            message = action
            // Each caller-supplied pair becomes breadcrumb data; with the default empty map, only
            // the action is recorded.
            additionalData.forEach { (key, value) ->
                setData(key, value)
            }
        }
        Sentry.addBreadcrumb(breadcrumb)
    }
}
