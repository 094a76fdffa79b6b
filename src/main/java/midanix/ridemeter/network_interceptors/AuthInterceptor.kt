/*
 * Attaches the current session's credentials to outgoing requests. When both the access and
 * refresh tokens exist, the refresh token goes into the query string and the access token into a
 * Bearer Authorization header; otherwise the request passes through unchanged.
 */
package midanix.ridemeter.network_interceptors

import android.app.Application
import okhttp3.Interceptor
import okhttp3.Response
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class AuthInterceptor(
    private val context: Application
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val request = chain.request()

            val accessToken = SupabaseRealtimeRepository.getInstance().userSession?.accessToken
            val refreshToken = SupabaseRealtimeRepository.getInstance().userSession?.refreshToken

            if (accessToken != null && refreshToken != null) {
                val newUrl = request.url.newBuilder()
                    .addQueryParameter("refresh_token", refreshToken)
                    .build()

                val newRequest = request.newBuilder()
                    .url(newUrl)
                    .header("Authorization", "Bearer $accessToken")
                    .build()

                chain.proceed(newRequest)
            } else {
                chain.proceed(request)
            }
        } catch (e: Exception) {
            InterceptorUtil.handleInterceptorException(e, chain)
        }
    }
}
