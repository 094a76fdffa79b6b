package midanix.ridemeter.auth

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.RideService
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Retrofit

interface ApiService {

    @Serializable
    class CreateFleetResponse(
        val fleet: Fleet,
        val user: Profile
    )

    @Serializable
    class CityInfoResponse {
        /**
         * The private setters leave these fields to be filled only by deserialization.
         */
        internal var lyft: RideService? = null
            private set
        internal var uber: RideService? = null
            private set
        private var fleet: RideService? = null
    }

    @Serializable
    class CalculateUpFrontRequest(
        private val origin_lat_lng: LatLng?,
        private val origin_place_id: String?,
        private val destination_lat_lng: LatLng?,
        private val destination_place_id: String?,
        private val fare_info: Fare
    )

    companion object {
        private var retrofitService: ApiService? = null

        // Network failures are only logged; everything else is reported to Crashlytics.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            when (throwable) {
                is UnknownHostException,
                is SocketTimeoutException,
                is SocketException,
                is SSLHandshakeException -> Log.e("SWALLOWED_EXCEPTION", "swallowed", throwable)
                else -> {
                    throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                }
            }
        }

        /**
         * Replaces the shared service for later getInstance calls; instances callers already hold
         * keep the previous base URL. Retrofit rejects a baseUrl that does not end in "/".
         */
        fun changeInstance(baseUrl: String) {
            retrofitService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(MeterApplication.httpClient)
                .addConverterFactory(JsonTypeConverters.ignoreUnknownKeysJson.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(ApiService::class.java)
        }

        fun getInstance(): ApiService {
            if (retrofitService == null) {
                changeInstance("https://www.meterapp.co/api/")
            }
            // retrofitService is a mutable property, so it cannot be smart-cast after the null
            // check; checkNotNull throws IllegalStateException if it is still null.
            return checkNotNull(retrofitService)
        }
    }
}
