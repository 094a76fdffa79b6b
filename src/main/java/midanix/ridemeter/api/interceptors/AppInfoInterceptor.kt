/*
 * Adds fixed client headers to every outgoing request: the app version, the platform, the pro
 * status, the language tag and the time zone id.
 */
package midanix.ridemeter.api.interceptors

import android.icu.util.TimeZone

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

import midanix.ridemeter.repository.SubscriptionRepository

class AppInfoInterceptor(private val appVersion: String) : Interceptor {
    /**
     * The locale and time zone are read once, when the interceptor is constructed, so later
     * changes to device settings do not reach these headers.
     */
    private val locale = Locale.getDefault()
    private val language = locale.toLanguageTag()

    private val timeZone = TimeZone.getDefault().id

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()
            .addHeader("app-version", appVersion)
            .addHeader("platform", "android")
            .addHeader("is_pro_user", SubscriptionRepository.getInstance().isMeterProEnabled.value.toString())
            .addHeader("Accept-Language", language)
            .addHeader("Time-Zone", timeZone)
        return chain.proceed(requestBuilder.build())
    }
}
