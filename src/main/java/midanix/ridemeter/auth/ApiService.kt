package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Trip
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit generates the implementation. Because these are suspend functions returning
 * Response<T>, a non-2xx status does not throw, so callers must check isSuccessful. Network
 * failures still throw. Paths have no leading slash, so they resolve under the base URL's path.
 */
interface ApiService {

    @POST("calculate_route")
    suspend fun calculateRoute(@Body request: CalculateRouteRequest): Response<RouteResponse>

    @POST("calculate_upfront_fare")
    suspend fun calculateUpFrontFare(@Body request: CalculateUpFrontRequest): Response<UploadTripResponse>

    @POST("verify_google_token")
    suspend fun verifyGoogleToken(@Body googleToken: GoogleToken): Response<SignInResponse>

    @GET("profile/profile")
    suspend fun getProfile(): Response<ProfileResponse>

    @POST("profile/update_profile")
    suspend fun updateProfile(@Body updateProfileRequestBody: UpdateProfileRequestBody): Response<ProfileResponse>

    @POST("profile/update_fleet_location")
    suspend fun updateFleetLocation(@Body fleetLocation: UpdateFleetLocationBody): Response<Any>

    @GET("stripe_account/link")
    suspend fun stripeAccountLink(): Response<StripeAccountLinkResponseBody>

    @GET("fares/get_fares")
    suspend fun getFares(): Response<GetFaresResponse>

    @POST("fares/upsert_fare")
    suspend fun upsertFare(@Body request: UpsertFareRequestBody): Response<GetFaresResponse>

    @POST("fares/delete_fares")
    suspend fun deleteFares(@Body request: DeleteFaresRequestBody): Response<GetFaresResponse>

    @POST("fares/insert_fares")
    suspend fun insertFares(@Body request: InsertFaresRequestBody): Response<InsertFaresResponseBody>

    /**
     * This is a DELETE with no body, unlike delete_trips, which sends the trips to remove.
     */
    @DELETE("trips/delete_all_trips")
    suspend fun deleteAllTrips(): Response<Any>

    @POST("trips/delete_trips")
    suspend fun deleteTrips(@Body deleteTripsRequestBody: DeleteTripsRequestBody): Response<Any>

    @POST("trips/upload_trip")
    suspend fun uploadTrip(@Body uploadTripsRequest: UploadTripRequest): Response<UploadTripResponse>

    @POST("trips/upload_trips")
    suspend fun uploadTrips(@Body uploadTripsRequest: UploadTripsRequest): Response<GetTripsResponse>

    @POST("trips/request/create")
    suspend fun createTripRequest(
        @Body createTripRequestRequest: CreateTripRequestRequest
    ): Response<CreateTripRequestResponse>

    @POST("trips/get_trips")
    suspend fun getTrips(
        @Body uploadTripsRequest: GetTripsRequest
    ): Response<GetTripsResponse>

    /**
     * The wire names are lat and lon, so renaming these Kotlin parameters does not change the
     * request.
     */
    @GET("fares/prices")
    suspend fun getInfo(
        @Query("lat") startLat: Double,
        @Query("lon") startLon: Double
    ): Response<CityInfoResponse>

    /**
     * The trip is sent as the JSON body, and every other argument goes in the query string,
     * URL-encoded by Retrofit. That includes the email. useMinFare and taxRate are sent as their
     * toString() text.
     */
    @POST("receipt/send_receipt")
    suspend fun postRawJson(
        @Body trip: Trip,
        @Query("locale") locale: String,
        @Query("currency") currency: String,
        @Query("email") email: String,
        @Query("useMinFare") useMinFare: Boolean,
        @Query("timeZone") timeZone: String,
        @Query("taxRate") taxRate: Float,
    ): Response<Any>

    @POST("fleet/create_fleet")
    suspend fun createFleet(): Response<CreateFleetResponse>

    @GET("fleet/get_fleet")
    suspend fun getFleet(): Response<FleetResponse>

    @POST("fleet/update_fleet")
    suspend fun updateFleet(@Body updateFleetBody: UpdateFleet): Response<UpdateFleet>

    @POST("fleet/delete_fleet")
    suspend fun deleteFleet(@Body deleteFleetBody: FleetIdBody): Response<Any>

    @POST("fleet/join_fleet")
    suspend fun joinFleet(@Body joinFleetBody: JoinFleetBody): Response<CreateFleetResponse>

    @POST("fleet/leave_fleet")
    suspend fun leaveFleet(): Response<UserResponse>

    @POST("fleet/refresh_fleet_join_code")
    suspend fun refreshFleetJoinCode(@Body fleetBody: FleetIdBody): Response<UpdateFleet>

    @POST("dispatch/dispatch_driver")
    suspend fun dispatchDriver(@Body dispatchRequestBody: DispatchRequestBody): Response<DispatchResponseBody>

    @POST("dispatch/get_dispatches")
    suspend fun getDispatchHistory(@Body request: GetDispatchPageRequest): Response<GetDispatchResponse>

    @POST("dispatch/mutate_dispatch")
    suspend fun mutateDispatch(@Body request: PostDispatchRequest): Response<DispatchResponseBody>

    @POST("dispatch/accept_dispatch")
    suspend fun acceptDispatch(@Body acceptDispatchRequestBody: AcceptDispatchRequestBody): Response<DispatchResponseBody>

    @POST("dispatch/mark_dispatch_as_viewed")
    suspend fun markDispatchAsViewed(@Body request: MarkDispatchViewed): Response<DispatchResponseBody>

    @POST("subscription/link_subscription")
    suspend fun linkSubscription(@Body request: LinkSubscriptionRequest): Response<Any>

    /**
     * Property names become the JSON keys, so these snake_case names must match the server and
     * must not be renamed. The vals are private, so only the serializer reads them.
     */
    @Serializable
    class CalculateRouteRequest(
        private val origin_lat_lng: LatLng?,
        private val origin_place_id: String?,
        private val destination_lat_lng: LatLng?,
        private val destination_place_id: String?,
    )

    @Serializable
    class AcceptDispatchRequestBody(private val dispatch_id: String)

}
