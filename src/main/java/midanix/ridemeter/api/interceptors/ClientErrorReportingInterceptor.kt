/*
 * Watches responses without changing them. For a 4xx status it logs the method, the URL and a
 * preview of the body to logcat and Sentry, reports a synthetic exception, and then returns the
 * original response.
 */
package midanix.ridemeter.api.interceptors

import io.sentry.android.core.SentryLogcatAdapter

import okhttp3.Interceptor
import okhttp3.Response

import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger

class ClientErrorReportingInterceptor : Interceptor {
    companion object {
        private const val LOG_TAG = "ApiService"
        /**
         * 8 × 1024 = 8192 bytes, the most of a body copied into the log message.
         */
        private const val MAX_LOG_BODY_BYTES = 8L * 1024L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (response.code in 400..499) {
            // peekBody copies up to the limit without consuming the stream, so the caller can
            // still read the full body.
            val body = response.peekBody(MAX_LOG_BODY_BYTES)
            val bodyPreview = body.string().ifBlank { "<empty>" }
            val message = "API 4xx response (${response.code}) ${request.method} ${request.url} body=$bodyPreview"

            SentryLogcatAdapter.e(LOG_TAG, message)
            SentryLogger.e(message)
            SentryCrashReporter.report(
                RuntimeException("api_client_error_${response.code} ${request.method} ${request.url}")
            )
        }

        return response
    }
}
