/*
 * Turns I/O failures caught inside an interceptor into a synthetic 500 response with a small JSON
 * error body, so callers get an HTTP result instead of an exception. Any other exception is
 * rethrown unchanged.
 */
package midanix.ridemeter.api.interceptors

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

object InterceptorUtil {
    /**
     * Handles common exceptions in interceptors by converting them to appropriate HTTP responses
     */
    fun handleInterceptorException(e: Exception, chain: Interceptor.Chain): Response {
        // Any IOException takes this branch, including the listed DNS, timeout, socket, EOF and
        // TLS handshake subclasses; a non-I/O exception such as IllegalStateException is rethrown.
        return when (e) {
            is UnknownHostException,
            is SocketTimeoutException,
            is SocketException,
            is EOFException,
            is SSLHandshakeException,
            is IOException -> {
                // Escape the message so it stays valid inside the JSON string
                val escapedMessage = (e.message ?: "Network error occurred")
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                // The escaped text goes into the JSON body while the raw text becomes the status
                // message; for the message a"b, the body holds a\"b.
                Response.Builder()
                    .code(500)
                    .message(e.message ?: "Network error")
                    .body(
                        """{"error":{"message":"$escapedMessage","status":500}}"""
                            .toResponseBody("application/json".toMediaTypeOrNull())
                    )
                    .protocol(Protocol.HTTP_1_1)
                    .request(chain.request())
                    .build()
            }
            else -> throw e
        }
    }
}
