/*
 * Turns network failures caught inside interceptors into a response instead of an exception.
 */
package midanix.ridemeter.network_interceptors

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

object InterceptorUtil {
    /**
     * Unknown host, timeout and socket errors yield a synthetic HTTP 500 tied to the current
     * request, carrying the exception message or "Network error"; any other exception is rethrown
     * unchanged to the caller.
     */
    fun handleInterceptorException(e: Exception, chain: Interceptor.Chain): Response = when (e) {
        is UnknownHostException, is SocketTimeoutException, is SocketException -> {
            Response.Builder()
                .code(500)
                .message(e.message ?: "Network error")
                .body("Network error occurred".toResponseBody("text/plain".toMediaTypeOrNull()))
                .protocol(Protocol.HTTP_1_1)
                .request(chain.request())
                .build()
        }

        else -> throw e
    }
}
