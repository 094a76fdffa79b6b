/*
 * Adds client metadata headers (version, platform, language, time zone) and the current pro status
 * to every outgoing request before passing it on. Network exceptions from the rest of the chain
 * become a synthetic response through InterceptorUtil, and other exceptions are rethrown.
 */
package midanix.ridemeter.network_interceptors

import android.icu.util.TimeZone
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response
import midanix.ridemeter.pro.InAppPurchaseUtil

class AppInfoInterceptor(
    private val appVersion: String
) : Interceptor {
    private val locale = Locale.getDefault()
    /**
     * Computed once at construction, like the time zone below, so later device changes are not
     * reflected; en_US gives "en-US".
     */
    private val language = "${locale.language}-${locale.country}"
    private val timeZone = TimeZone.getDefault().id

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val newRequest = chain.request().newBuilder()
                .addHeader("app-version", appVersion)
                .addHeader("platform", "android")
                .addHeader(
                    "is_pro_user",
                    InAppPurchaseUtil.getInstance().isMeterProEnabled.value.toString()
                )
                .addHeader("Accept-Language", language)
                .addHeader("Time-Zone", timeZone)
                .build()

            chain.proceed(newRequest)
        } catch (e: Exception) {
            InterceptorUtil.handleInterceptorException(e, chain)
        }
    }
}
