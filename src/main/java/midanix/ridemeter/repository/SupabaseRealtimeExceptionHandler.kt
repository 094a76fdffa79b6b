/*
 * A coroutine exception handler for realtime work that sorts uncaught exceptions into three
 * groups. Connection and TLS failures are only logged. A malformed auth JSON error is logged and
 * reported. Everything else is printed and reported.
 */
package midanix.ridemeter.repository

import io.sentry.android.core.SentryLogcatAdapter
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import midanix.ridemeter.logging.SentryCrashReporter

/**
 * The handler is registered under whatever key is passed in, so only CoroutineExceptionHandler.Key
 * lets coroutines find it.
 */
internal class SupabaseRealtimeExceptionHandler(key: CoroutineExceptionHandler.Key) :
  AbstractCoroutineContextElement(key),
  CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    when (exception) {
      is EOFException,
      is SocketTimeoutException,
      is SocketException,
      is SSLHandshakeException -> {
        // These connection errors bypass SentryCrashReporter.report, unlike the other two
        // branches.
        SentryLogcatAdapter.e("SWALLOWED_EXCEPTION", "swallowed", exception)
      }
      is IllegalArgumentException if (exception.message?.contains("JsonLiteral is not a JsonObject") == true) -> {
        // A malformed error body from the auth server surfaces here as an IllegalArgumentException;
        // it is logged under its own tag and still reported.
        SentryLogcatAdapter.e("SUPABASE_AUTH", "Malformed error response from GoTrue server during auth refresh", exception)
        SentryCrashReporter.report(exception)
      }
      else -> {
        // TODO: Log this nicely.
        exception.printStackTrace()
        // Any other exception ends here, including an IllegalArgumentException whose message lacks
        // that text.
        SentryCrashReporter.report(exception)
      }
    }
  }
}
