/*
 * Logs each request's URL to Firebase Analytics as a url_logging_interceptor event, then forwards
 * the request; exceptions from logging or from the network go through InterceptorUtil.
 */
package midanix.ridemeter.network_interceptors

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.Interceptor
import okhttp3.Response

class UrlLoggingInterceptor(private val application: Application) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val request = chain.request()
            FirebaseAnalytics.getInstance(application).logEvent(
                "url_logging_interceptor",
                Bundle().apply {
                    putString(
                        "url",
                        request.url.newBuilder()
                            .removeAllQueryParameters("refresh_token")
                            .build()
                            .toString()
                    )
                }
            )

            chain.proceed(request)
        } catch (e: Exception) {
            InterceptorUtil.handleInterceptorException(e, chain)
        }
    }
}
