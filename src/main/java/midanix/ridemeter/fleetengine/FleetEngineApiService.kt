/*
 * Declares two Retrofit PUT calls on the same vehicle resource, each sending its own update mask,
 * and holds a lazily built client shared by the process. getInstance builds that client once. The
 * base URL is read from stored preferences at build time, so a later environment change does not
 * reach a client that is already built. Requests pass through an OkHttp client with 30 second
 * timeouts and FleetEngineAuthInterceptor, and responses are parsed with unknown JSON keys
 * ignored.
 */
package midanix.ridemeter.fleetengine

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service for Fleet Engine API
 * Handles vehicle location updates and vehicle state updates
 */
interface FleetEngineApiService {

    /**
     * Update vehicle location
     * Uses updateMask=last_location to update only the location
     */
    @PUT("v1/providers/{providerId}/vehicles/{vehicleId}")
    suspend fun updateVehicleLocation(
        @Path("providerId") providerId: String,
        @Path("vehicleId") vehicleId: String,
        @Query("updateMask") updateMask: String = "last_location",
        @Body request: UpdateVehicleLocationRequest
    ): Response<Vehicle>

    /**
     * Update vehicle state
     * Uses updateMask=vehicle_state to update only the state
     */
    @PUT("v1/providers/{providerId}/vehicles/{vehicleId}")
    suspend fun updateVehicleState(
        @Path("providerId") providerId: String,
        @Path("vehicleId") vehicleId: String,
        @Query("updateMask") updateMask: String = "vehicle_state",
        @Body request: UpdateVehicleStateRequest
    ): Response<Vehicle>

    companion object {
        // Volatile, so a thread reading outside the lock sees a fully published instance.
        @Volatile
        private var retrofitService: FleetEngineApiService? = null

        private val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }

        fun getInstance(): FleetEngineApiService {
            // Checked again inside the lock, so two threads racing here build only one client.
            return retrofitService ?: synchronized(this) {
                retrofitService ?: buildRetrofitService().also { retrofitService = it }
            }
        }

        // The LOCALHOST environment sends the Fleet Engine calls to the local replacement server.
        private suspend fun baseUrl(): String =
            if (DataStoreRepository.getInstance().userPreferencesFlow.first().selectedEnvironment == Environment.LOCALHOST) {
                "${EnvironmentUtils.getMeterAppDomain()}/"
            } else {
                "https://fleetengine.googleapis.com/"
            }

        // Runs once per process; runBlocking holds the calling thread until the first stored
        // preferences are read.
        private fun buildRetrofitService(): FleetEngineApiService {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(FleetEngineAuthInterceptor())
                .build()

            // Both base URLs end in a slash, which Retrofit needs to resolve the relative v1
            // paths.
            return Retrofit.Builder()
                .baseUrl(runBlocking { baseUrl() })
                .client(okHttpClient)
                .addConverterFactory(
                    JsonTypeConverters.ignoreUnknownKeysJson.asConverterFactory(
                        "application/json".toMediaType()
                    )
                )
                .build()
                .create(FleetEngineApiService::class.java)
        }
    }
}
