/*
 * Checks each response that passes through this interceptor. A 401 triggers one blocking refresh
 * of the current Supabase session. If the refresh succeeds, the first response is closed and the
 * same request is sent once more, and that second response is returned whatever its code. If the
 * refresh throws a RestException or IllegalStateException, a forced_sign_out event is tracked and
 * the user is signed out, with the local session cleared when signOut reports failure, and the
 * original 401 is returned.
 */
package midanix.ridemeter.api.interceptors

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.RestException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class RefreshSessionInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val response = chain.proceed(originalRequest)

        if (response.code == 401) {
            val supabaseRepository = SupabaseRealtimeRepository.instance
            val analyticsRepository = AnalyticsRepository.instance

            var success = false

            runBlocking {
                try {
                    supabaseRepository.supabase.auth.refreshCurrentSession()
                    success = true
                } catch (e: RestException) {
                    e.printStackTrace()
                    analyticsRepository.track("forced_sign_out")
                    val signedOut = supabaseRepository.signOut()
                    if (!signedOut) {
                        supabaseRepository.supabase.auth.clearSession()
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    analyticsRepository.track("forced_sign_out")
                    val signedOut = supabaseRepository.signOut()
                    if (!signedOut) {
                        supabaseRepository.supabase.auth.clearSession()
                    }
                }
            }

            if (success) {
                // Closing the 401 response before retrying releases its body and connection.
                response.close()
                return chain.proceed(originalRequest)
            }
        }
        return response
    }
}
