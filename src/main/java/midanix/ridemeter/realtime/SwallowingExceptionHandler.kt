/*
 * Coroutine exception handler that sorts uncaught failures by type. End-of-stream, socket,
 * socket-timeout and TLS handshake errors are only logged. Anything else prints its stack trace
 * and is recorded in Crashlytics. In both cases handleException returns normally, so the exception
 * goes no further.
 */
package midanix.ridemeter.realtime

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SwallowingExceptionHandler
    : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is EOFException, is SocketTimeoutException, is SocketException, is SSLHandshakeException -> {
                Log.e("SWALLOWED_EXCEPTION", "swallowed", exception)
            }

            else -> {
                exception.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }
}
