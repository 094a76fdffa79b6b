/*
 * Supplies a driver JWT for a vehicle, reusing one in-memory token until five minutes before its
 * one-hour lifetime ends and otherwise requesting a new one from ApiService.getDriverJWT. getToken
 * checks the single cache slot, and fetchNewToken refills it on success or throws on an HTTP error
 * or a success=false body. Only one vehicle is cached at a time, so asking for a different
 * vehicleId refetches and replaces the entry.
 */
package midanix.ridemeter.fleetengine

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import midanix.ridemeter.api.ApiService

class FleetEngineTokenProvider(
    private val apiService: ApiService = ApiService.getInstance()
) {
    @Volatile
    private var cachedToken: CachedAuthToken? = null

    suspend fun getToken(vehicleId: String): String {
        val now = System.currentTimeMillis()
        // Read once into a local so every check and the return use the same snapshot.
        val cached = cachedToken

        // Return cached token if it's still valid (with 5 minute buffer)
        if (cached != null
            && cached.vehicleId == vehicleId
            && cached.expirationTimeMs > now + 300000
        ) {
            return cached.token
        }

        return fetchNewToken(vehicleId)
    }

    private suspend fun fetchNewToken(vehicleId: String): String {
        Log.d("FleetEngineToken", "Fetching new token for vehicle: $vehicleId")
        val response = apiService.getDriverJWT()
        Log.d("FleetEngineToken", "Driver JWT response: isSuccessful=${response.isSuccessful}, code=${response.code()}")

        if (response.isSuccessful) {
            val body = response.body()
            Log.d("FleetEngineToken", "Driver JWT response body: success=${body?.success}")
            if (body?.success == true) {
                val token = body.jwtToken
                Log.d("FleetEngineToken", "Got JWT token (first 20 chars): ${token.take(20)}...")

                // Cache for 1 hour
                cachedToken = CachedAuthToken(
                    token = token,
                    expirationTimeMs = System.currentTimeMillis() + 3600000, // 1 hour
                    vehicleId = vehicleId
                )

                return token
            } else {
                val error = "Driver JWT API returned success=false"
                SentryLogcatAdapter.e("FleetEngineToken", error)
                throw Exception(error)
            }
        } else {
            val error = "Driver JWT API request failed: ${response.code()} ${response.message()}"
            SentryLogcatAdapter.e("FleetEngineToken", error)
            throw Exception(error)
        }
    }

    private data class CachedAuthToken(
        val token: String,
        val expirationTimeMs: Long,
        val vehicleId: String
    )

    companion object
}
