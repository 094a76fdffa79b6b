package midanix.ridemeter.api.interceptors

import kotlin.time.Clock

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import midanix.ridemeter.api.RequiresAuth
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

/**
 * Interceptor that adds the Authorization header with the access token
 * to requests while a valid session exists, and rejects requests tagged
 * with RequiresAuth when there is none.
 */
class AuthInterceptor : Interceptor {

    /**
     * Untagged requests always proceed, with a token only if the session is valid. Tagged requests
     * without a valid session get a local 401.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Check if this request was marked as one that requires auth
        val requiresAuth = request.tag(RequiresAuth::class) != null

        val analytics = AnalyticsRepository.getInstance()

        // Get the user session from SupabaseRealtimeRepository
        val supabaseRepo = SupabaseRealtimeRepository.getInstance()
        // The session is read on every request, so a session set or refreshed elsewhere applies
        // from the next call.
        val session = supabaseRepo.getUserSession()

        // If no session but auth is required, reject the request
        if (session == null) {
            // If endpoint doesn't require auth, proceed without token
            if (!requiresAuth) {
                return chain.proceed(request)
            } else {
                analytics.track("network_request_rejected_no_auth")
                // If endpoint requires auth but no session available, return 401
                return createAuthErrorResponse(
                    chain,
                    "Authentication required but no session available"
                )
            }
        }

        // Check token expiration
        val now = Clock.System.now()
        // Expiry is inclusive: a request at exactly expiresAt is treated as expired. No refresh is
        // attempted here.
        if (now >= session.expiresAt) {
            // Logged for tagged and untagged requests. Tagged ones also log the rejection event
            // below.
            analytics.track("network_request_expired_token")

            if (!requiresAuth) {
                // Let the request proceed without the expired token
                return chain.proceed(request)
            } else {
                analytics.track("network_request_rejected_expired_token")
                // If endpoint requires auth, return 401
                return createAuthErrorResponse(chain, "Authentication token has expired")
            }
        }

        // Add the access token to the request
        val authenticatedRequest = request.newBuilder()
            .url(request.url)
            .header("Authorization", "Bearer ${session.accessToken}")
            .build()

        // header() replaces any Authorization value the caller already set.
        return chain.proceed(authenticatedRequest)
    }

    private fun createAuthErrorResponse(
        chain: Interceptor.Chain,
        message: String
    ): Response {
        // The synthetic 401 never reaches the network. Callers see it like a server 401 with an
        // empty, untyped body.
        return Response.Builder()
            .request(chain.request())
            .protocol(Protocol.HTTP_1_1)
            .code(401)
            .message(message)
            .body("".toResponseBody(null))
            .build()
    }
}
