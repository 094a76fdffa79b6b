package midanix.ridemeter.logging

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import org.json.JSONObject

/**
 * Lightweight Sentry integration for analytics events.
 *
 * This provides a minimal integration with Sentry for tracking analytics events
 * as breadcrumbs, making it easier to debug crashes with context about what
 * the user was doing before the crash occurred.
 */
object SentryAnalyticsIntegration {

    /**
     * Track an analytics event as a Sentry breadcrumb.
     *
     * This adds the event to Sentry's breadcrumb trail, which provides context
     * for crashes and errors.
     *
     * @param eventName The name of the analytics event
     * @param properties Optional properties for the event
     */
    fun trackEvent(eventName: String, properties: JSONObject?) {
        // Any failure is logged as an error breadcrumb through SentryLogger rather than thrown, so
        // analytics tracking never breaks the caller.
        try {
            // Create breadcrumb for Sentry
            val breadcrumb = Breadcrumb().apply {
                level = SentryLevel.INFO
                category = "analytics.event"
                message = eventName
                type = "user"

                // Add properties as breadcrumb data
                properties?.keys()?.forEach { key ->
                    val value = properties.opt(key)
                    // opt returns null for an absent key, while JSONObject.NULL is non-null and is
                    // stored as the text "null". Nested objects are stored as their JSON text.
                    if (value != null) {
                        setData(key, value.toString())
                    }
                }
            }

            // Add breadcrumb to Sentry
            Sentry.addBreadcrumb(breadcrumb)

        } catch (e: Exception) {
            SentryLogger.e("Failed to track analytics event to Sentry: ${e.message}")
        }
    }
}
