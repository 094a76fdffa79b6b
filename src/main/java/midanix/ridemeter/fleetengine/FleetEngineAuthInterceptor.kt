package midanix.ridemeter.fleetengine

import android.util.Log
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class FleetEngineAuthInterceptor(
    private val tokenProvider: FleetEngineTokenProvider = FleetEngineTokenProvider()
) : Interceptor {
    
    /**
     * Every failure path sends the original request unchanged, so a missing vehicle ID, a missing
     * token or an error never blocks the call. The server then receives it without an
     * Authorization header.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var authenticatedSent = false
        
        // Log the interception
        Log.d("FleetEngineAuth", "Intercepting request to: ${originalRequest.url}")
        
        try {
            // Extract vehicle ID from Fleet Engine URL path
            val vehicleId = extractVehicleIdFromPath(originalRequest.url.encodedPath)
            
            Log.d("FleetEngineAuth", "Extracted vehicle ID: $vehicleId from path: ${originalRequest.url.encodedPath}")
            
            if (vehicleId == null) {
                Log.w("FleetEngineAuth", "No vehicle ID found in path, proceeding without auth")
                return chain.proceed(originalRequest)
            }
            
            // Get token - use runBlocking to call the suspend function
            val token = runBlocking {
                // runBlocking holds the OkHttp calling thread until getToken returns. A thrown
                // error becomes null here, so the request still goes out.
                try {
                    Log.d("FleetEngineAuth", "Getting token for vehicle: $vehicleId")
                    tokenProvider.getToken(vehicleId)
                } catch (e: Exception) {
                    Log.e("FleetEngineAuth", "Failed to get token for vehicle $vehicleId", e)
                    null
                }
            }
            
            if (token == null) {
                Log.w("FleetEngineAuth", "No token available, proceeding without auth")
                return chain.proceed(originalRequest)
            }
            
            Log.d("FleetEngineAuth", "Adding auth header")
            
            // Add Authorization header
            val authenticatedRequest = originalRequest.newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", "application/json")
                .build()
                
            authenticatedSent = true
            return chain.proceed(authenticatedRequest)
            
        } catch (e: Exception) {
            // An exception from the authenticated chain.proceed above is rethrown, so a failed
            // authenticated call is not followed by a second call with the original request.
            if (authenticatedSent) throw e
            Log.e("FleetEngineAuth", "Error in interceptor", e)
            return chain.proceed(originalRequest)
        }
    }
    
    /**
     * Extract the vehicle ID that follows /vehicles/ in a Fleet Engine path.
     */
    private fun extractVehicleIdFromPath(path: String): String? {
        // Pattern to match vehicle ID from Fleet Engine paths - ID comes right after /vehicles/
        val vehicleRegex = ".*/providers/.+/vehicles/([^/?]+)".toRegex()
        val match = vehicleRegex.find(path)
        // For example, "/v1/providers/p1/vehicles/car7" gives "car7". A path without
        // "/providers/…/vehicles/" gives null.
        return match?.groupValues?.get(1)
    }
}
