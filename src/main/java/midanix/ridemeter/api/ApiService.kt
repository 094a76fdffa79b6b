/*
 * Declares the Retrofit interface for the meter backend's REST API and the kotlinx-serialization
 * models that its requests and answers are encoded as. Each suspend method maps to one path
 * relative to a shared base URL. The companion builds a single service lazily on the first
 * getInstance call, using MeterApplication's OkHttp client. Bodies typed as Any are read as plain
 * text before the JSON converter is tried. Property names are the JSON keys unless @SerialName
 * says otherwise. The route models are also Parcelable, several by hand, and each CREATOR must
 * read the fields back in the order writeToParcel wrote them.
 */
package midanix.ridemeter.api

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.lang.reflect.Type
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.JvmField
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.auth.GoogleToken
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.FleetEngineTrip
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.RiderTableRow
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * Origin and destination can each be given as coordinates or as a place id, and all four
     * request fields are nullable. The answer is a list of RouteData.
     */
    @POST("calculate_route")
    suspend fun calculateRoute(@Body request: CalculateRouteRequest): Response<RouteResponse>

    /**
     * Uses the same origin and destination shape as calculateRoute, plus the Fare to price with.
     * The answer reuses UploadTripResponse: a Trip with optional routes.
     */
    @POST("calculate_upfront_fare")
    suspend fun calculateUpFrontFare(@Body request: CalculateUpFrontRequest): Response<UploadTripResponse>

    /**
     * Exchanges a GoogleToken for an access token, a refresh token and the current user
     * (SignInResponse).
     */
    @POST("verify_google_token")
    suspend fun verifyGoogleToken(@Body token: GoogleToken): Response<SignInResponse>

    /**
     * One of two getProfile overloads. This one reads profile/profile with no arguments; the other
     * takes a profile_id and reads profile/get_profile with a different answer type.
     */
    @GET("profile/profile")
    suspend fun getProfile(): Response<ProfileResponse>

    @POST("profile/update_profile")
    suspend fun updateProfile(@Body updateProfileRequestBody: UpdateProfileRequestBody): Response<ProfileResponse>

    /**
     * Response<Any> bodies go through AnyBodyConverterFactory, so whatever the server returns is
     * kept as a String and never parsed as JSON.
     */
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
     * Takes no arguments, so the request itself names no trips; deleteTrips, by contrast, posts
     * the ids to remove.
     */
    @DELETE("trips/delete_all_trips")
    suspend fun deleteAllTrips(): Response<Any>

    @POST("trips/delete_trips")
    suspend fun deleteTrips(@Body deleteTripsRequestBody: DeleteTripsRequestBody): Response<Any>

    @POST("trips/upload_trip")
    suspend fun uploadTrip(@Body uploadTripsRequest: UploadTripRequest): Response<UploadTripResponse>

    /**
     * Uploads a batch of trips and is answered in the same GetTripsResponse shape that getTrips
     * pages with.
     */
    @POST("trips/upload_trips")
    suspend fun uploadTrips(@Body uploadTripsRequest: UploadTripsRequest): Response<GetTripsResponse>

    @POST("trips/request/create")
    suspend fun createTripRequest(
        @Body createTripRequestRequest: CreateTripRequestRequest
    ): Response<CreateTripRequestResponse>

    /**
     * A paged read: GetTripsRequest sends a nullable Long cursor and a limit, and GetTripsResponse
     * answers with trips, a cursor and hasMore.
     */
    @POST("trips/get_trips")
    suspend fun getTrips(
        @Body uploadTripsRequest: GetTripsRequest
    ): Response<GetTripsResponse>

    /**
     * The wire names are lat and lon, so renaming these Kotlin parameters does not change the
     * request. A null coordinate leaves its parameter out of the query string.
     */
    @GET("fares/prices")
    suspend fun getInfo(
        @Query("lat") startLat: Double?,
        @Query("lon") startLon: Double?
    ): Response<CityInfoResponse>

    /**
     * The receipt options go in the query string and the trip goes in the body. Retrofit converts
     * the Boolean and the Float with toString, so a tax rate of 7.5f is sent as taxRate=7.5 and
     * true as useMinFare=true.
     */
    @POST("receipt/send_receipt")
    suspend fun postRawJson(
        @Body trip: Trip,
        @Query("locale") localeLanguage: String,
        @Query("currency") currencyCode: String,
        @Query("email") email: String,
        @Query("useMinFare") minimumFareEnabled: Boolean,
        @Query("timeZone") deviceTimezone: String,
        @Query("taxRate") overrideTaxPercentage: Float,
    ): Response<Any>

    /**
     * createFleet and joinFleet both answer with CreateFleetResponse: the fleet plus the caller's
     * updated Profile.
     */
    @POST("fleet/create_fleet")
    suspend fun createFleet(): Response<CreateFleetResponse>

    @GET("fleet/get_fleet")
    suspend fun getFleet(): Response<FleetResponse>

    /**
     * Overloaded. This updateFleet posts the whole Fleet wrapped in UpdateFleet, while the
     * overload taking FleetUpdateRequest posts only the id, join code and name to the same path.
     * Kotlin picks one by the argument's type.
     */
    @POST("fleet/update_fleet")
    suspend fun updateFleet(@Body updateFleetBody: UpdateFleet): Response<UpdateFleet>

    @POST("fleet/delete_fleet")
    suspend fun deleteFleet(@Body body: FleetIdBody): Response<EmptyResponseBody>

    @POST("fleet/join_fleet")
    suspend fun joinFleet(@Body body: JoinFleetBody): Response<CreateFleetResponse>

    @POST("fleet/leave_fleet")
    suspend fun leaveFleet(): Response<UserResponse>

    @POST("fleet/refresh_fleet_join_code")
    suspend fun refreshFleetJoinCode(@Body body: FleetIdBody): Response<UpdateFleet>

    /**
     * DispatchRequestBody nests DispatchRequestParams under the "dispatch" key. The answer carries
     * the dispatch with both the dispatcher's and the target's profiles.
     */
    @POST("dispatch/dispatch_driver")
    suspend fun dispatchDriver(@Body dispatchRequestBody: DispatchRequestBody): Response<DispatchResponseBody>

    /**
     * Paged like getTrips, except the cursor is a String and the page size goes under the
     * camelCase key pageSize.
     */
    @POST("dispatch/get_dispatches")
    suspend fun getDispatchHistory(@Body request: GetDispatchPageRequest): Response<GetDispatchesResponse>

    @POST("dispatch/mutate_dispatch")
    suspend fun mutateDispatch(@Body request: PostDispatchRequest): Response<DispatchResponseBody>

    @POST("dispatch/accept_dispatch")
    suspend fun acceptDispatch(@Body acceptDispatchRequestBody: AcceptDispatchRequestBody): Response<DispatchResponseBody>

    @POST("dispatch/mark_dispatch_as_viewed")
    suspend fun markDispatchAsViewed(@Body request: MarkDispatchViewed): Response<DispatchResponseBody>

    /**
     * Sends the product id, the purchase token and the auto-renew flag; the answer comes back as
     * text through Response<Any>.
     */
    @POST("subscription/link_subscription")
    suspend fun linkSubscription(@Body request: LinkSubscriptionRequest): Response<Any>

    @GET("profile/get_profile")
    suspend fun getProfile(@Query("profile_id") profileId: String): Response<GetProfileResponse>

    /**
     * Returns the same UploadTripResponse wrapper as uploadTrip: the trip plus optional routes.
     */
    @GET("trips/get_trip")
    suspend fun getTrip(@Query("trip_id") tripId: String): Response<UploadTripResponse>

    /**
     * The fee and discount calls answer with the whole updated trip.
     */
    @POST("trips/add_fee")
    suspend fun addFeeToTrip(@Query("trip_id") tripId: String, @Body request: AddFeeRequest): Response<Trip>

    @POST("trips/update_fee")
    suspend fun updateFeeOnTrip(
        @Query("trip_id") tripId: String,
        @Query("fee_id") feeId: String,
        @Body request: UpdateFeeRequest,
    ): Response<Trip>

    @POST("trips/remove_fee")
    suspend fun removeFeeFromTrip(@Query("trip_id") tripId: String, @Query("fee_id") feeId: String): Response<Trip>

    @POST("trips/apply_discount")
    suspend fun applyDiscountToTrip(@Query("trip_id") tripId: String, @Body request: ApplyDiscountRequest): Response<Trip>

    @POST("trips/remove_discount")
    suspend fun removeDiscountFromTrip(
        @Query("trip_id") tripId: String,
        @Query("discount_id") discountId: String,
    ): Response<Trip>

    /**
     * The answer wraps the updated trip in CashPaymentResponse, unlike the fee and discount calls
     * above, which return the bare Trip.
     */
    @POST("trips/mark_paid_with_cash")
    suspend fun markTripAsPaidWithCash(@Query("trip_id") tripId: String): Response<CashPaymentResponse>

    /**
     * Posts the start, the end, optional waypoints and the fare. The TripPreview that comes back
     * may carry its values under several alternative names.
     */
    @POST("trips/estimate_v2")
    suspend fun estimateV2(@Body request: EstimateV2Request): Response<TripPreviewResponse>

    @GET("subscription/get_ride_usage")
    suspend fun getRideUsage(@Query("user_id") userId: String): Response<RideUsageResponse>

    @GET("dispatch/get_dispatch")
    suspend fun getDispatch(@Query("dispatch_id") dispatchId: String): Response<DispatchResponseBody>

    /**
     * The partial-field overload of updateFleet: same path, but a FleetUpdateRequest body.
     */
    @POST("fleet/update_fleet")
    suspend fun updateFleet(@Body body: FleetUpdateRequest): Response<UpdateFleet>

    /**
     * FleetInvitation declares no properties, so callers get no fields from a successful answer.
     */
    @POST("fleet/create_invitation")
    suspend fun createFleetInvitation(@Body body: CreateInvitationBody): Response<FleetInvitation>

    /**
     * This and insertFleetFare post the same UpsertFareRequestBody. The driver variant answers
     * under user_fare_table_row; the fleet variant answers under fleet_fare_table_row.
     */
    @POST("fares/insert_driver_fare")
    suspend fun insertDriverFare(@Body request: UpsertFareRequestBody): Response<InsertDriverFareResponse>

    @POST("fares/insert_fleet_fare")
    suspend fun insertFleetFare(@Body request: UpsertFareRequestBody): Response<InsertFleetFareResponse>

    /**
     * The survey id goes in the query string, and the currency and metric flag go in the body. The
     * answer is the generated fares plus optional goals.
     */
    @POST("fares/generate_fares")
    suspend fun generateFares(
        @Query("survey_response_id") surveyResponseId: String,
        @Body request: GenerateFaresRequest,
    ): Response<GenerateFaresResponse>

    @GET("stripe_account/financial_info")
    suspend fun getStripeFinancialInfo(): Response<StripeFinancialInfoResponse>

    @POST("stripe_account/account_session")
    suspend fun createStripeAccountSession(): Response<StripeAccountSessionResponse>

    @POST("stripe_terminal/connection_token")
    suspend fun createStripeTerminalConnectionToken(): Response<StripeConnectionTokenResponse>

    /**
     * The trip id goes in the query string and the amount and currency in the body. The answer's
     * clientSecret identifies the intent. completeStripeTerminalPayment then takes only the trip
     * id and returns EmptyResponseBody.
     */
    @POST("stripe_terminal/create_payment_intent")
    suspend fun createStripeTerminalPaymentIntent(
        @Query("trip_id") tripId: String,
        @Body request: CreatePaymentIntentRequest,
    ): Response<StripeTerminalPaymentIntentResponse>

    @POST("stripe_terminal/complete_payment")
    suspend fun completeStripeTerminalPayment(@Query("trip_id") tripId: String): Response<EmptyResponseBody>

    /**
     * The answer has a success flag plus jwtToken, which decodes as an empty string when the key
     * is absent.
     */
    @GET("fleet_engine/driver_jwt")
    suspend fun getDriverJWT(): Response<DriverJWTResponse>

    /**
     * Null filters are left out of the query string.
     */
    @GET("scheduled_rides/get_scheduled_rides")
    suspend fun getScheduledRides(
        @Query("fleet_id") fleetId: String? = null,
        @Query("driver_id") driverId: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("before_date") beforeDate: String? = null,
        @Query("after_date") afterDate: String? = null,
        @Query("status") status: String? = null,
    ): Response<GetScheduledRidesResponse>

    @GET("scheduled_rides/get_scheduled_ride")
    suspend fun getScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    /**
     * Each status change posts only the ride_id and answers with ScheduledRideResponse, whose
     * fields are all nullable with defaults.
     */
    @POST("scheduled_rides/accept_scheduled_ride")
    suspend fun acceptScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    @POST("scheduled_rides/start_scheduled_ride")
    suspend fun startScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    @POST("scheduled_rides/complete_scheduled_ride")
    suspend fun completeScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    @POST("scheduled_rides/cancel_scheduled_ride")
    suspend fun cancelScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    @POST("scheduled_rides/unassign_scheduled_ride")
    suspend fun unassignScheduledRide(@Query("ride_id") rideId: String): Response<ScheduledRideResponse>

    /**
     * Returns one RideOptionPreview per option. Its tripPreviewWithReceiptInfo.id is the value
     * CreateScheduledRideRequest sends as peca_estimate_id.
     */
    @POST("scheduled_rides/fleet_estimate")
    suspend fun getFleetEstimate(@Body request: FleetEstimateRequest): Response<FleetEstimateResponse>

    @POST("scheduled_rides/create_scheduled_ride")
    suspend fun createScheduledRide(@Body request: CreateScheduledRideRequest): Response<ScheduledRideResponse>

    /**
     * Reads a scheduled ride's Fleet Engine trip. Each step call below returns the same
     * ScheduledRideFleetEngineResponse wrapper, whose trip defaults to null when the key is
     * missing.
     */
    @GET("scheduled_rides/get_fleet_engine_trip")
    suspend fun getScheduledRideFleetEngineTrip(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    /**
     * The Fleet Engine steps of a scheduled ride, in trip order.
     */
    @POST("scheduled_rides/enroute_to_pickup")
    suspend fun enrouteToPickup(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    @POST("scheduled_rides/arrived_at_pickup")
    suspend fun arrivedAtPickup(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    @POST("scheduled_rides/picked_up")
    suspend fun pickedUp(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    @POST("scheduled_rides/arrived_at_intermediate")
    suspend fun arrivedAtIntermediate(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    @POST("scheduled_rides/departed_intermediate")
    suspend fun departedIntermediate(@Query("ride_id") rideId: String): Response<ScheduledRideFleetEngineResponse>

    /**
     * Posts only the phone number. RiderResponse.data defaults to null when the key is missing.
     */
    @POST("riders/get_or_create_by_phone")
    suspend fun getOrCreateRiderByPhoneNumber(@Body request: GetOrCreateRiderByPhoneRequest): Response<RiderResponse>

    /**
     * UpdateRiderRequest sends the required rider_id plus nullable first name, last name and
     * email.
     */
    @POST("riders/update_rider")
    suspend fun updateRider(@Body request: UpdateRiderRequest): Response<RiderResponse>

    /**
     * The fields are private, so only the generated serializer reads them; the class is built and
     * sent, never inspected. Origin and destination may each be a LatLng or a place id, and any
     * field may be null.
     */
    @Serializable
    class CalculateRouteRequest(
        private val origin_lat_lng: LatLng?,
        private val origin_place_id: String?,
        private val destination_lat_lng: LatLng?,
        private val destination_place_id: String?,
    )

    /**
     * Encodes as an object with a single dispatch_id key.
     */
    @Serializable
    class AcceptDispatchRequestBody(private val dispatch_id: String)

    /**
     * The answer type of createFleet and joinFleet. Both properties are required, so an answer
     * missing either one fails to decode.
     */
    @Serializable
    class CreateFleetResponse(
        val fleet: Fleet,
        val user: Profile
    )

    /**
     * Decode-only: the setters are private, so only the serializer fills lyft and uber, and a
     * missing key leaves a property null.
     */
    @Serializable
    class CityInfoResponse {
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

    /**
     * Holds the one shared ApiService and the coroutine error handler. Both are process-wide
     * statics.
     */
    companion object {
        /**
         * Null until the first initialize or changeInstance call; getInstance fills it on demand.
         */
        private var retrofitService: ApiService? = null

        // Network failures are only logged; everything else is reported to Crashlytics.
        @get:JvmName("coroutineExceptionHandler")
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            when (throwable) {
                is UnknownHostException,
                is SocketTimeoutException,
                is SocketException,
                is SSLHandshakeException -> Log.e("SWALLOWED_EXCEPTION", "swallowed", throwable)
                else -> {
                    // Reached for anything outside the four network types. SocketTimeoutException
                    // is listed separately above because it extends InterruptedIOException, not
                    // SocketException.
                    throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                }
            }
        }

        /**
         * Replaces the shared service with one that uses a new base URL; callers still holding the
         * earlier instance keep the old URL. Retrofit asks converter factories in the order they
         * were added, so AnyBodyConverterFactory claims Any bodies before the JSON converter sees
         * them. Retrofit also requires the base URL to end with "/".
         */
        fun changeInstance(baseUrl: String) {
            // Reads MeterApplication.httpClient, so this must run after MeterApplication.onCreate
            // has built it; an earlier call throws UninitializedPropertyAccessException.
            retrofitService = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(MeterApplication.httpClient)
                .addConverterFactory(AnyBodyConverterFactory)
                .addConverterFactory(JsonTypeConverters.ignoreUnknownKeysJson.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(ApiService::class.java)
        }

        /**
         * Builds the shared service for the environment chosen in the settings (DataStore must be
         * initialized first); the REST API lives under "/api/" of that environment's domain.
         */
        fun initialize() {
            // runBlocking holds the calling thread until the domain has been read. Relative paths
            // resolve under the trailing "/api/": for example, "<domain>/api/" plus
            // "trips/get_trip" gives "<domain>/api/trips/get_trip".
            changeInstance(runBlocking { "${EnvironmentUtils.getMeterAppDomain()}/api/" })
        }

        fun getCoroutineExceptionHandler(): CoroutineExceptionHandler = coroutineExceptionHandler

        /**
         * As with coroutineExceptionHandler, the getter's JVM name is set to instance so that it
         * does not clash with getInstance below.
         */
        @get:JvmName("instance")
        val instance: ApiService
            get() = getInstance()

        /**
         * Builds the service lazily on first use; after that it returns whatever the last
         * changeInstance stored.
         */
        fun getInstance(): ApiService {
            if (retrofitService == null) {
                initialize()
            }
            // Turns a still-null field into an IllegalStateException instead of returning null.
            return checkNotNull(retrofitService)
        }

        /**
         * Bodies declared as Any (no JSON shape) are read as plain text, since the JSON converter
         * has no serializer for Any.
         */
        private object AnyBodyConverterFactory : Converter.Factory() {
            /**
             * Returning null tells Retrofit to try the next factory, the JSON converter. Only the
             * exact type Any is claimed, so Response<Trip> and the other typed answers are
             * untouched, and string() reads the whole body into memory.
             */
            override fun responseBodyConverter(
                type: Type,
                annotations: Array<out Annotation>,
                retrofit: Retrofit,
            ): Converter<ResponseBody, *>? =
                if (type == Any::class.java) Converter<ResponseBody, Any> { it.string() } else null
        }
    }

    /**
     * Sends the fare and the start location under snake_case keys.
     */
    @Serializable
    class CreateTripRequestRequest(
        private val fare_info: Fare,
        private val start_location: LatLng,
    )

    /**
     * Only trip_request_url is public; trip_request_id is decoded but stays private.
     */
    @Serializable
    class CreateTripRequestResponse(
        private val trip_request_id: String,
        val trip_request_url: String,
    )

    /**
     * Encodes as an object with one key, trip_ids, holding the list.
     */
    @Serializable
    class DeleteTripsRequestBody(private val trip_ids: List<String>)

    /**
     * Either list may be null. The two keys mirror GetFaresResponse's user_fares and
     * fleet_owner_fares.
     */
    @Serializable
    class DeleteFaresRequestBody(
        private val user_fare_ids: List<String>?,
        private val fleet_owner_fare_ids: List<String>?,
    )

    @Serializable
    class DispatchRequestBody(
        private val dispatch: DispatchRequestParams,
    )

    // Serializable models for dispatch requests and responses and for a driver's realtime status.
    @Serializable
    class DispatchRequestParams(
        private val dispatch_location: DispatchLocation,
        private val target_user_id: String,
        private val target_driver_location: Location? = null,
    )

    /**
     * All three properties are required, so an answer missing either profile fails to decode.
     */
    @Serializable
    class DispatchResponseBody(
        val dispatch: Dispatch,
        val dispatcher_user: Profile,
        val target_user: Profile
    )

    @Serializable
    @Parcelize
    data class DriverRealtimeStatus(
        private val driver_realtime_status_id: String,
        val is_available: Boolean,
        val latitude: Double,
        val location_update_timestamp_ms: Long,
        val longitude: Double,
        private val profile_id: String,
    ) : Parcelable

    /**
     * name, fleet_slug and finances fall back to null when their keys are absent. The other
     * properties must be present for decoding to succeed.
     */
    @Serializable
    data class Fleet(
        val fleet_id: String,
        val join_code: String,
        val name: String?=null,
        val allow_fleet_custom_fares: Boolean,
        val fleet_membership: List<FleetMemberShipWithProfile>,
        val fleet_slug: String? = null,
        val finances: FleetFinances? = null,
    )

    @Serializable
    data class FleetFinances(@SerialName("driver_payouts_enabled") val driverPayoutsEnabled: Boolean = false)

    @Serializable
    @Parcelize
    data class EstimatedPrice(
        private val currencyCode: String,
        val units: String,
        val nanos: Long?=null,
    ): Parcelable

    @Serializable
    class FleetIdBody(private val fleet_id: String)

    /**
     * Of the three properties, only payments_available has a default value.
     */
    @Serializable
    class FleetResponse(
        val fleet: Fleet?,
        val fleet_users: List<Profile>?,
        val payments_available: Boolean? = null,
    )

    @Serializable
    data class FleetMemberShipWithProfile(
        val fleet_id: String,
        val id: String,
        val profile_id: String,
        val role: FleetMembershipRole,
        val profiles: Profile,
    )

    /**
     * FleetMembershipRoleSerializer maps these to the lowercase wire values; an unknown role
     * decodes as UNKNOWN.
     */
    @Serializable(with = FleetMembershipRoleSerializer::class)
    enum class FleetMembershipRole {
        ADMIN,
        OWNER,
        DRIVER,
        UNKNOWN,
    }

    /**
     * Keys are encoded exactly as written, so this body uses camelCase pageSize, unlike the
     * snake_case keys of most other requests.
     */
    @Serializable
    class GetDispatchPageRequest(
        val cursor: String?,
        val pageSize: Int,
    )

    @Serializable
    class GetTripsRequest(
        private val cursor: Long?,
        private val limit: Int,
    )

    /**
     * trips names the fully qualified Trip, the same class as the imported one. The cursor
     * defaults to null when it is absent.
     */
    @Serializable
    class GetTripsResponse(
        val trips: List<midanix.ridemeter.models.Trip>,
        val cursor: Long? = null,
        val hasMore: Boolean,
    )

    /**
     * The dispatch counterpart of GetTripsResponse: a String cursor that defaults to null, and a
     * required hasMore.
     */
    @Serializable
    class GetDispatchesResponse(
        val dispatches: List<DispatchResponseBody>,
        val cursor: String? = null,
        val hasMore: Boolean,
    )

    @Serializable
    class GetFaresResponse(
        val user_fares: List<Fare>,
        val fleet_owner_fares: List<Fare>,
    )

    /**
     * A hand-written Parcelable. writeToParcel writes latitude then longitude, and CREATOR reads
     * two doubles in that same order into the constructor; reversing either side would swap the
     * coordinates.
     */
    @Serializable
    class LatLng(
        val latitude: Double,
        val longitude: Double
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
        }


        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LatLng> {
                override fun createFromParcel(source: Parcel): LatLng {
                    return LatLng(
                        source.readDouble(),
                        source.readDouble()
                    )
                }

                override fun newArray(size: Int): Array<LatLng?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Leg adds nothing of its own to the parcel: it writes its TravelAdvisory and reads it back
     * through TravelAdvisory.CREATOR, so Leg's layout is exactly TravelAdvisory's.
     */
    @Serializable
    data class Leg(
        val travelAdvisory: TravelAdvisory
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            travelAdvisory.writeToParcel(parcel, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Leg> = object : Parcelable.Creator<Leg> {
                override fun createFromParcel(parcel: Parcel): Leg {
                    return Leg(
                        TravelAdvisory.CREATOR.createFromParcel(parcel)
                    )
                }

                override fun newArray(size: Int): Array<Leg?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    class InsertFaresRequestBody(
        val fares: List<Fare>
    )

    @Serializable
    class InsertFaresResponseBody(
        val fares: List<Fare>
    )

    @Serializable
    class JoinFleetBody(val join_code: String)

    @Serializable
    class LinkSubscriptionRequest(
        private val product_id: String,
        private val purchase_token: String,
        private val auto_renewing: Boolean
    )

    @Serializable
    class MarkDispatchViewed(
        private val dispatch_id: String,
        private val dispatch: Dispatch
    )

    @Parcelize
    @Serializable
    class Place(
        val place_id: String,
        val description: String,
        val latLng: LatLng? = null
    ) : Parcelable

    @Parcelize
    @Serializable
    data class Polyline(val encodedPolyline: String) : Parcelable

    /**
     * intercom_user_hash defaults to an empty string when the key is missing; subscriptions is a
     * required list of strings.
     */
    @Serializable
    class ProfileResponse(
        val number_of_trips: Int,
        val user: Profile,
        val subscriptions: List<String>,
        val intercom_user_hash: String = "",
    )

    @Serializable
    class PostDispatchRequest(private val dispatch: Dispatch)

    /**
     * distanceMeters and duration are private, so outside code reads only legs, polyline and
     * travelAdvisory. Note that duration is kept as a String.
     */
    @Serializable
    @Parcelize
    data class RouteData(
        val legs: List<Leg>,
        private val distanceMeters: Int,
        private val duration: String,
        val polyline: Polyline,
        val travelAdvisory: TravelAdvisory
    ) : Parcelable

    /**
     * The answer of verifyGoogleToken: both tokens plus current_user, all required.
     */
    @Serializable
    class SignInResponse(
        val access_token: String,
        val refresh_token: String,
        val current_user: Profile
    )

    /**
     * Both indexes are Ints and speed is kept as text. Parcelized, and read by TravelAdvisory
     * through parcelableCreator.
     */
    @Parcelize
    @Serializable
    data class SpeedReadingInterval(
        val startPolylinePointIndex: Int,
        val endPolylinePointIndex: Int,
        val speed: String,
    ) : Parcelable

    @Serializable
    @Parcelize
    class StripeAccount(
        val id: String,
        val stripe_account_id: String,
        val charges_enabled: Boolean,
    ) : Parcelable

    @Serializable
    data class RouteResponse(
        val routes: List<RouteData>
    )

    @Serializable
    class StripeAccountLinkResponseBody(val account_link_url: String)

    /**
     * Parcel layout: an int count, then each EstimatedPrice. For example, two prices are written
     * as 2, price0, price1, and createFromParcel reads the 2 and then calls the creator twice.
     */
    @Serializable
    data class TollInfo(
        val estimatedPrice: List<EstimatedPrice>
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(estimatedPrice.size)
            estimatedPrice.forEach { it.writeToParcel(parcel, flags) }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TollInfo> {
                override fun createFromParcel(parcel: Parcel): TollInfo {
                    // The count must be read before the elements; List(size) then calls the
                    // creator once per index, in order.
                    val size = parcel.readInt()
                    return TollInfo(
                        List(size) {
                            parcelableCreator<EstimatedPrice>().createFromParcel(parcel)
                        }
                    )
                }

                override fun newArray(size: Int): Array<TollInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Parcel layout: an int presence flag (1 or 0), then TollInfo's layout only when the flag is
     * 1, then an int count and that many SpeedReadingIntervals. For example, no toll and two
     * intervals are written as 0, 2, interval, interval.
     */
    @Serializable
    data class TravelAdvisory(
        val tollInfo: TollInfo? = null,
        val speedReadingIntervals: List<SpeedReadingInterval>
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // writeToParcel returns Unit, which is non-null, so the elvis branch that writes 0
            // runs only when tollInfo itself is null.
            tollInfo?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            } ?: parcel.writeInt(0)
            parcel.writeInt(speedReadingIntervals.size)
            speedReadingIntervals.forEach { it.writeToParcel(parcel, flags) }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TravelAdvisory> {
                override fun createFromParcel(parcel: Parcel): TravelAdvisory {
                    // Any nonzero flag counts as present; the writer only ever writes 1 or 0.
                    val hasToll = parcel.readInt() != 0
                    val tollInfo = if (hasToll) {
                        TollInfo.CREATOR.createFromParcel(parcel)
                    } else null
                    // Read after the optional toll block, in the same order the writer used.
                    val lengt = parcel.readInt()
                    return TravelAdvisory(
                        tollInfo, List(lengt) {
                            parcelableCreator<SpeedReadingInterval>().createFromParcel(parcel)
                        }
                    )
                }

                override fun newArray(size: Int): Array<TravelAdvisory?> {
                    return arrayOfNulls(size)
                }

            }
        }
    }

    /**
     * Wraps a Fleet under the "fleet" key. updateFleet and refreshFleetJoinCode both answer with
     * this wrapper.
     */
    @Serializable
    class UpdateFleet(val fleet: Fleet)

    /**
     * The JSON keys are the snake_case names (@SerialName where the Kotlin name differs). Private
     * vals are still serialized.
     */
    @Serializable
    class UpdateProfileRequestBody(
        @SerialName("email") private val emailChange: String?,
        @SerialName("full_name") private val nameChange: String?,
        @SerialName("taxi_company_name") private val businessNameChange: String?,
        private val is_meter_pro_enabled: Boolean? = null,
        private val is_ad_free_enabled: Boolean? = null,
        private val fcm_token: String? = null,
        @SerialName("venmo_username") private val venmoUserNameChange: String? = null
    )

    /**
     * All three fields are nullable, so latitude, longitude and availability can each be sent as
     * null.
     */
    @Serializable
    class UpdateFleetLocationBody(
        private val latitude: Double?,
        private val longitude: Double?,
        private val is_available: Boolean?
    )



    /**
     * Encodes as an object with one key, trip.
     */
    @Serializable
    class UploadTripRequest(private val trip: Trip)

    @Serializable
    class UpsertFareRequestBody(private val fare: Fare)

    @Serializable
    class UserResponse(val user: Profile)

    @Serializable
    class UploadTripsRequest(private val trips: List<Trip>)

    /**
     * routes defaults to null. This wrapper is shared by uploadTrip, getTrip and
     * calculateUpFrontFare.
     */
    @Serializable
    class UploadTripResponse(
        val trip: Trip,
        val routes: List<RouteData>? = null
    )

    /**
     * Declares no properties; used where only the status of the answer is read.
     */
    @Serializable
    class EmptyResponseBody

    @Serializable
    class GetProfileResponse(val profile: Profile)

    /**
     * price is a Float, and the tip flag goes under the camelCase key isTip.
     */
    @Serializable
    data class AddFeeRequest(
        val memo: String,
        val price: Float,
        val taxable: Boolean,
        val isTip: Boolean,
    )

    /**
     * Null fields are left as they are on the server.
     */
    @Serializable
    data class UpdateFeeRequest(
        val memo: String?,
        val price: Float?,
        val taxable: Boolean?,
    )

    /**
     * type is "fixed" (amount) or "percentage" (percentage).
     */
    @Serializable
    data class ApplyDiscountRequest(
        val type: String,
        val amount: Float?,
        val percentage: Float?,
        val reason: String?,
    )

    @Serializable
    data class CashPaymentResponse(val trip: Trip)

    /**
     * location is required while the three labels are optional. EstimateV2Request uses this type
     * for the start, the end and the waypoints.
     */
    @Serializable
    data class Waypoint(
        val location: LatLng,
        val place_id: String?,
        val name: String?,
        val formatted_address: String?,
    )

    /**
     * waypoints may be sent as null as well as an empty list.
     */
    @Serializable
    data class EstimateV2Request(
        val start_location: Waypoint,
        val end_location: Waypoint,
        val waypoints: List<Waypoint>?,
        val fare: Fare,
    )

    @Serializable
    data class TripPreviewResponse(val trip_preview: TripPreview)

    /**
     * The route may come under any of the polyline names, and distance (meters) and duration
     * (seconds) under any of theirs; callers take the first one present.
     */
    @Serializable
    data class TripPreview(
        val id: String? = null,
        val encoded_polyline_locations: String? = null,
        val route: String? = null,
        val polyline: String? = null,
        val route_polyline: String? = null,
        val estimated_distance: Double? = null,
        val distance: Double? = null,
        val distance_meters: Double? = null,
        val estimated_duration: Double? = null,
        val duration: Double? = null,
        val duration_seconds: Double? = null,
        val fare_info: FareInfo? = null,
        val receipt_info: ReceiptInfo? = null,
    )

    /**
     * The fare the estimate was priced with; fee amounts are in minor units.
     */
    @Serializable
    data class FareInfo(
        val base: Double? = null,
        val minuteRate: Double? = null,
        val safeRideFee: Double? = null,
        val minimumFare: Double? = null,
        val metric: Boolean? = null,
        val displayName: String? = null,
        val distanceRate: Double? = null,
        val taxRate: Double? = null,
        val minimumFareEnabled: Boolean? = null,
        val currencyCode: String? = null,
        val fees: List<FeeLineItem>? = null,
        val distanceTiers: List<FareInfoDistanceTier>? = null,
    )

    @Serializable
    data class FareInfoDistanceTier(
        val threshold: Double,
        val rate: Double,
    )

    /**
     * Both counts are required Ints.
     */
    @Serializable
    data class RideUsageResponse(
        val rides_used: Int,
        val ride_limit: Int,
    )

    /**
     * The body of the second updateFleet overload. It wraps FleetUpdateFields under "fleet", the
     * same outer key as UpdateFleet, but with fewer fields.
     */
    @Serializable
    data class FleetUpdateRequest(val fleet: FleetUpdateFields)

    @Serializable
    data class FleetUpdateFields(
        val fleet_id: String,
        val join_code: String,
        val name: String?,
    )

    /**
     * role is a plain String here, not FleetMembershipRole.
     */
    @Serializable
    data class CreateInvitationBody(
        val email: String,
        val role: String,
        val message: String?,
    )

    @Serializable
    class FleetInvitation

    @Serializable
    data class InsertDriverFareResponse(val user_fare_table_row: Fare)

    @Serializable
    data class InsertFleetFareResponse(val fleet_fare_table_row: Fare)

    @Serializable
    data class GenerateFaresRequest(
        val currencyCode: String,
        val metricSystem: Boolean,
    )

    /**
     * goals defaults to null; UserGoals declares no properties.
     */
    @Serializable
    data class GenerateFaresResponse(
        val fares: List<Fare>,
        val goals: UserGoals? = null,
    )

    @Serializable
    class UserGoals

    /**
     * A null stripePaymentsAvailable counts as available. Amounts are in minor units and dates in
     * epoch seconds.
     */
    @Serializable
    data class StripeFinancialInfoResponse(
        val stripePaymentsAvailable: Boolean? = null,
        val account: StripeAccountUrls? = null,
        val balance: StripeBalance? = null,
        val transactions: StripeTransactions? = null,
        val payouts: StripePayouts? = null,
        val bankAccounts: List<StripeBankAccount>? = null,
    )

    @Serializable
    data class StripeAccountUrls(
        val onboardingUrl: String? = null,
        val loginUrl: String? = null,
    )

    @Serializable
    data class StripeBalance(
        val available: List<StripeAmount>? = null,
        val pending: List<StripeAmount>? = null,
    )

    /**
     * Pairs a Long amount with its currency; used in balances and in earnings periods.
     */
    @Serializable
    data class StripeAmount(
        val amount: Long,
        val currency: String,
    )

    @Serializable
    data class StripeTransactions(val earnings: StripeEarnings)

    /**
     * daily, weekly and monthly are all required; each holds a total and optional transactions.
     */
    @Serializable
    data class StripeEarnings(
        val daily: StripeEarningsPeriod,
        val weekly: StripeEarningsPeriod,
        val monthly: StripeEarningsPeriod,
    )

    @Serializable
    data class StripeEarningsPeriod(
        val total: Long,
        val transactions: List<StripeAmount>? = null,
    )

    @Serializable
    data class StripePayouts(
        val nextPayout: StripePayout? = null,
        val recent: List<StripePayout>? = null,
    )

    /**
     * Every field is required; arrivalDate is a Long and status is free text.
     */
    @Serializable
    data class StripePayout(
        val amount: Long,
        val currency: String,
        val arrivalDate: Long,
        val status: String,
    )

    /**
     * Carries only the bank name and the last four characters, both required.
     */
    @Serializable
    data class StripeBankAccount(
        val bankName: String,
        val last4: String,
    )

    @Serializable
    data class StripeAccountSessionResponse(val client_secret: String)

    @Serializable
    data class StripeConnectionTokenResponse(val secret: String)

    /**
     * amount is in minor units, currency a lowercase ISO code.
     */
    @Serializable
    data class CreatePaymentIntentRequest(
        val amount: Long,
        val currency: String,
    )

    @Serializable
    data class StripeTerminalPaymentIntentResponse(val clientSecret: String)

    /**
     * success is required; jwtToken falls back to an empty string when the key is absent.
     */
    @Serializable
    data class DriverJWTResponse(
        val success: Boolean,
        val jwtToken: String = "",
    )

    /**
     * scheduledRides defaults to an empty list, so a missing key decodes as no rides instead of
     * failing.
     */
    @Serializable
    data class GetScheduledRidesResponse(val scheduledRides: List<ScheduledRide> = emptyList())

    /**
     * completeScheduledRide also returns the finished trip.
     */
    @Serializable
    data class ScheduledRideResponse(
        val scheduled_ride: ScheduledRide? = null,
        val trip: Trip? = null,
        val trip_id: String? = null,
    )

    @Serializable
    data class ScheduledRideFleetEngineResponse(val trip: FleetEngineTrip? = null)

    /**
     * The camelCase keys placeId and address sit beside a required location; the label fields are
     * nullable.
     */
    @Serializable
    data class TripLocationInput(
        val name: String?,
        val placeId: String?,
        val address: String?,
        val location: LatLng,
    )

    /**
     * pickup_time and timezone are nullable Strings; passenger_count and include_diagnostic are
     * required.
     */
    @Serializable
    data class FleetEstimateRequest(
        val fleet_id: String,
        val pickup_location: TripLocationInput,
        val destination_location: TripLocationInput,
        val waypoints: List<TripLocationInput>?,
        val pickup_time: String?,
        val timezone: String?,
        val passenger_count: Int,
        val ride_option_id: String?,
        val include_diagnostic: Boolean,
    )

    /**
     * rideOptionPreviews defaults to an empty list when the key is missing.
     */
    @Serializable
    data class FleetEstimateResponse(val rideOptionPreviews: List<RideOptionPreview> = emptyList())

    @Serializable
    data class RideOptionPreview(val tripPreviewWithReceiptInfo: TripPreviewWithReceiptInfo)

    /**
     * id is the estimate id that createScheduledRide takes.
     */
    @Serializable
    data class TripPreviewWithReceiptInfo(
        val id: String,
        val receipt_info: ReceiptInfo? = null,
    )

    /**
     * phone_number is a getter with no backing field, so kotlinx.serialization neither writes nor
     * reads it; only phone is on the wire.
     */
    @Serializable
    data class CreateRiderInfo(
        val email: String?,
        val first_name: String?,
        val last_name: String?,
        val phone: String?,
    ) {
        // Returns phone unchanged, null included.
        val phone_number: String?
            get() = phone
    }

    @Serializable
    data class GetOrCreateRiderByPhoneRequest(val phone_number: String)

    @Serializable
    data class RiderResponse(val data: RiderTableRow? = null)

    /**
     * rider_id is required; the name and email fields are nullable.
     */
    @Serializable
    data class UpdateRiderRequest(
        val rider_id: String,
        val first_name: String?,
        val last_name: String?,
        val email: String?,
    )

    /**
     * peca_estimate_id carries TripPreviewWithReceiptInfo.id from getFleetEstimate.
     * requested_start is a nullable String, and skip_payment and client_type are required.
     */
    @Serializable
    data class CreateScheduledRideRequest(
        val fleet_id: String,
        val rider_id: String,
        val peca_estimate_id: String,
        val requested_start: String?,
        val passenger_count: Int?,
        val preferred_driver_id: String?,
        val special_instructions: String?,
        val skip_payment: Boolean,
        val client_type: String,
    )
}
