/*
 * Sends fare operations to the server and keeps the local SQLite fare table in step with the
 * replies. Each call returns the raw Retrofit response and rewrites local storage only when that
 * response is successful, leaving local data alone on failure. Upload, upsert and delete replace
 * the whole table with the fares the server sends back, so after each of them the local copy
 * mirrors the server.
 */
package midanix.ridemeter.custom_fare

import android.app.Application
import android.location.Location
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Fare
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

class FareRepository private constructor(
    private val apiService: ApiService,
    private val instance: DataStoreRepository,
) {

    /**
     * The origin coordinates fill both the first and third request fields, while the destination
     * is given only as a place id.
     */
    suspend fun calculateUpFrontFare(
        originLocation: Location,
        originPlaceId: String?,
        destinationPlaceId: String,
        fare: Fare,
    ): Response<ApiService.UploadTripResponse> {
        val originLatLng = ApiService.LatLng(originLocation.latitude, originLocation.longitude)
        val body = ApiService.CalculateUpFrontRequest(
            originLatLng, originPlaceId, originLatLng, destinationPlaceId, fare
        )
        return ApiService.instance.calculateUpFrontFare(body)
    }

    /**
     * Always inserts the server's user and fleet-owner fares, but clears the table first only when
     * hasUploaded is true; otherwise the fetched rows are added to what is already stored.
     */
    suspend fun getFares(hasUploaded: Boolean): Response<ApiService.GetFaresResponse> {
        return apiService.getFares().also { response ->
            if (response.isSuccessful) {
                val fares = checkNotNull(response.body())
                if (hasUploaded) {
                    SqliteUtils.instance.deleteAllFares()
                }
                SqliteUtils.instance.insertFares(fares.user_fares, fares.fleet_owner_fares)
            }
        }
    }

    /**
     * After a successful upload the table holds only the fares the server echoes back, with no
     * fleet-owner list, and both upload flags in the preferences store are set to true.
     */
    suspend fun uploadFares(fares: List<Fare>): Response<ApiService.InsertFaresResponseBody> {
        return apiService.insertFares(ApiService.InsertFaresRequestBody(fares))
            .also { response ->
                if (response.isSuccessful) {
                    SqliteUtils.instance.deleteAllFares()
                    SqliteUtils.instance.insertFares(checkNotNull(response.body()?.fares), null)
                    instance.setHasUploadedFares(true)
                    instance.setHasUploadedMinFare(true)
                }
            }
    }

    suspend fun upsertFare(fare: Fare): Response<ApiService.GetFaresResponse> {
        return apiService.upsertFare(ApiService.UpsertFareRequestBody(fare)).also { response ->
            if (response.isSuccessful) {
                val fares = checkNotNull(response.body())
                SqliteUtils.instance.deleteAllFares()
                SqliteUtils.instance.insertFares(fares.user_fares, fares.fleet_owner_fares)
            }
        }
    }

    suspend fun deleteFares(toSet: Set<Fare>, areFleetFares: Boolean): Response<ApiService.GetFaresResponse> {
        val faresIds = toSet.map { it.id }
        // Fleet fare ids go in the second slot, the user's own fare ids in the first.
        val body = if (areFleetFares) {
            ApiService.DeleteFaresRequestBody(null, faresIds)
        } else {
            ApiService.DeleteFaresRequestBody(faresIds, null)
        }

        return apiService.deleteFares(body).also { response ->
            if (response.isSuccessful) {
                // A successful reply with no body makes checkNotNull throw IllegalStateException
                // before the table is touched.
                val fares = checkNotNull(response.body())
                SqliteUtils.instance.deleteAllFares()
                SqliteUtils.instance.insertFares(fares.user_fares, fares.fleet_owner_fares)
            }
        }
    }

    /**
     * Clears only the local fare table; nothing is sent to the server, and the preference flags
     * keep their values.
     */
    suspend fun clearAllData() {
        SqliteUtils.instance.deleteAllFares()
    }

    companion object {
        private var fareRepository: FareRepository? = null
        /**
         * The first call builds the repository from the application; later calls return that same
         * object and ignore their argument.
         */
        fun getInstance(application: Application): FareRepository {
            if (fareRepository == null) {
                fareRepository = FareRepository(ApiService.instance, DataStoreRepository.getInstance(application))
            }
            return checkNotNull(fareRepository)
        }
    }
}
