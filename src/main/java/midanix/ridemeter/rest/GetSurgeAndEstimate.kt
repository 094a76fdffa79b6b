/*
 * Defines a Retrofit client for a price-estimate endpoint that takes start and end coordinates
 * plus an Authorization header, and returns a list of Surge entries wrapped in SurgeResponse. The
 * companion builds one shared instance the first time it is asked for. That instance uses the
 * application's HTTP client and a JSON converter that ignores unknown keys.
 */
package midanix.ridemeter.rest

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.models.Surge
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface GetSurgeAndEstimate {
    @GET("v1.2/estimates/price")
    suspend fun getInfo(
        @Header("Authorization") authHeader: String,
        @Query("start_latitude") startLat: Double,
        @Query("start_longitude") startLon: Double,
        @Query("end_latitude") endLat: Double,
        @Query("end_longitude") endLon: Double,
    ): Response<SurgeResponse>

    /**
     * The body must carry a prices array, and the converter drops any other top-level keys.
     */
    @Serializable
    class SurgeResponse(val prices: List<Surge>)

    companion object {
        private const val API_URL = "https://api.uber.com"

        private var retrofitService: GetSurgeAndEstimate? = null

        // Builds the service on the first call and returns the same cached instance on every later
        // call.
        fun getInstance(): GetSurgeAndEstimate {
            if (retrofitService == null) {
                retrofitService = Retrofit.Builder()
                    .baseUrl(API_URL)
                    .client(MeterApplication.getHttpClient())
                    .addConverterFactory(JsonTypeConverters.ignoreUnknownKeysJson.asConverterFactory("application/json".toMediaType()))
                    .build()
                    .create(GetSurgeAndEstimate::class.java)
            }
            return checkNotNull(retrofitService)
        }
    }
}
