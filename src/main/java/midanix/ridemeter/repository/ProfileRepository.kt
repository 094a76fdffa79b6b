/*
 * Keeps the signed-in user's profile in step across the backend API, the local profile table and
 * the push, paywall, support-chat, crash-reporting and analytics SDKs. One instance, built by
 * initialize, starts a flow from init that pairs the FCM token with the current user and sends the
 * token to the backend whenever it differs from the one on the profile. getProfile and
 * updateProfile pass each successful response through updateCurrentSignedInUser, which saves the
 * user locally, identifies or resets the Superwall user and publishes it on the user flow. The
 * trip count and the Stripe financial info are cached in state flows of their own.
 */
package midanix.ridemeter.repository

import android.app.Application
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.superwall.sdk.Superwall
import com.superwall.sdk.identity.identify
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Count
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.push.IntercomPushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.logging.SentryUserManager
import midanix.ridemeter.models.Profile
import midanix.ridemeter.sql.ProfileDao
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response
import java.util.Locale

/**
 * The constructor is private, so instances come only from the companion's initialize.
 */
class ProfileRepository private constructor(
    val application: Application,
    private val sqliteUtils: SqliteUtils,
    private val apiService: ApiService,
    private val dataStoreRepository: DataStoreRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val profileDao: ProfileDao
) {
    /**
     * Holds 0 until fetchTripCount succeeds, and deleteAllItems sets it back to 0.
     */
    private val _numberOfTrips = MutableStateFlow(0)
    val numberOfTrips: StateFlow<Int> = _numberOfTrips.asStateFlow()

    /**
     * Runs an exact count query on trips rows for the session's user id. With no session nothing
     * changes, and a null count is stored as 0. Errors are logged and reported, and the previous
     * value is kept.
     */
    suspend fun fetchTripCount() {
        try {
            supabaseRepository.getUserSession()?.user?.id?.let { userId ->
                _numberOfTrips.value = supabaseRepository.supabase.from("trips").select {

                    filter { eq("user_id", userId) }
                    count(Count.EXACT)
                }.countOrNull()?.toInt() ?: 0
            }
        } catch (e: Exception) {
            Log.e("ProfileRepository", "Error fetching trip count", e)
            SentryCrashReporter.report(e)
        }
    }

    private fun initializeFcmToken() {
        getNewToken()
        // combine emits once both flows hold a value and again whenever either changes. A request
        // goes out only when both are non-null and the token differs from the one on the profile.
        // If the returned profile carries the new token, the next comparison matches and no
        // further request is sent.
        combine(fcmToken, user) { fcmToken, user ->

            if (fcmToken != null && user != null) {
                if (fcmToken != user.fcm_tokens?.fcm_token) {
                    // Runs in a separate IO scope with the ApiService handler, so a failed update
                    // does not cancel the collection started by launchIn.
                    CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
                        updateProfile(fcm_token = fcmToken)
                    }
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Asks Firebase for the token once. On failure it only logs, and fcmToken stays null, so the
     * combine sends nothing until onNewFcmToken supplies a token.
     */
    private fun getNewToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                onNewFcmToken(task.result!!)
            } else {
                SentryLogger.d("fcm_token_fetch_fail")

            }
        })
    }

    /**
     * Updates the flow that drives the combine in initializeFcmToken and also registers the same
     * token with Intercom.
     */
    fun onNewFcmToken(token: String) {
        _fcmToken.value = token
        IntercomPushClient().sendTokenToIntercom(application, token)
    }

    /**
     * A null user resets Superwall. A non-null user is first written to the local table and then
     * identified. Superwall errors are caught and logged, so the flow and the stored profile id
     * still follow. An exception from insertItem propagates before either is updated.
     */
    suspend fun updateCurrentSignedInUser(user: Profile?) {
        if (user == null) {
            // Reset Superwall user when the user is cleared
            try {
                Superwall.instance.reset()
                SentryLogger.d("Superwall user reset when user cleared")
            } catch (e: Exception) {
                SentryLogger.e("Failed to reset Superwall user when clearing: ${e.message}")
            }
        } else {
            insertItem(user)
            // Identify user with Superwall
            try {
                Superwall.instance.identify(user.id)
                SentryLogger.d("Superwall user identified: ${user.id}")
            } catch (e: Exception) {
                SentryLogger.e("Failed to identify user with Superwall: ${e.message}")
            }
        }
        _user.value = user
        dataStoreRepository.setCurrentUserProfileId(user?.id)
    }

    fun getItemById(itemId: String): Flow<Profile?> {
        return profileDao.getItemById(itemId)
    }


    fun getAllItems(): Flow<List<Profile>> {
        return profileDao.getAllItems()
    }

    suspend fun insertItem(item: Profile) {
        profileDao.insert(item)
    }

    suspend fun insertItems(items: List<Profile>?) {
        // A null list is inserted as an empty list.
        profileDao.insertList(items ?: listOf())
    }

    /**
     * Steps run in this order: the trip count is zeroed, then the user is cleared, which also
     * resets Superwall and the stored profile id, and then the profile rows are deleted.
     */
    suspend fun deleteAllItems() {
        // Reset trip count immediately
        _numberOfTrips.value = 0

        // Clear the signed-in user (and reset Superwall) before clearing the database
        updateCurrentSignedInUser(null)

        // Clear database after Superwall reset
        profileDao.deleteAllItems()
    }

    private val _user = MutableStateFlow<Profile?>(null)
    val user = _user.asStateFlow()

    private val _stripeFinancialInfo = MutableStateFlow<ApiService.StripeFinancialInfoResponse?>(null)
    /**
     * Renames the getter so it does not clash on the JVM with getStripeFinancialInfo(), which
     * would otherwise have the same signature.
     */
    @get:JvmName("stripeFinancialInfo")
    val stripeFinancialInfo = _stripeFinancialInfo.asStateFlow()
    fun getStripeFinancialInfo() = stripeFinancialInfo

    /**
     * isLoadingFinancialInfo makes a call that arrives during a running fetch return at once.
     * forceFetchStripeFinancialInfo makes the next fetch ignore the cached value.
     */
    private var isLoadingFinancialInfo = false
    private var forceFetchStripeFinancialInfo = false

    private val _fcmToken = MutableStateFlow<String?>(null)
    val fcmToken = _fcmToken.asStateFlow()

    /**
     * Fetches the signed-in user's profile. A failed response is returned unchanged with no side
     * effects. A successful response with an empty body makes checkNotNull throw. On success the
     * user is published first, and then Intercom, the stored Intercom hash, Sentry and analytics
     * are all identified with that same user.
     */
    suspend fun getProfile(): Response<ApiService.ProfileResponse> {
        val profileResponse = apiService.getProfile()
        if (!profileResponse.isSuccessful) return profileResponse
        val body = checkNotNull(profileResponse.body())
        updateCurrentSignedInUser(body.user)

        val name = body.user.full_name
        Intercom.client().updateUser(
            UserAttributes.Builder()
                .withName(name ?: "")
                .withEmail(body.user.email)
                .withUserId(body.user.id)
                .withLanguageOverride(Locale.getDefault().language)
                .build()
        )

        dataStoreRepository.setIntercomUserHash(body.intercom_user_hash)
        val jsonObject = JSONObject()
        jsonObject.put("email", body.user.email)
        // org.json's put with a null value removes the key, so a profile without a name sends
        // analytics only the email, while Intercom receives an empty string.
        jsonObject.put("name", name)

        // Identify user with Sentry for crash reporting
        SentryUserManager.identifyUser(
            email = body.user.email,
            userId = body.user.id,
            name = name
        )

        analyticsRepository.identify(body.user.id)
        analyticsRepository.set(properties = jsonObject)

        return profileResponse
    }

    /**
     * Loads another profile by id and caches it locally without touching the signed-in user. Any
     * non-success status returns null.
     */
    suspend fun getProfile(profileId: String): Profile? {
        val profileResponse = apiService.getProfile(profileId)
        if (!profileResponse.isSuccessful) return null
        val profile = checkNotNull(profileResponse.body()).profile
        insertItem(profile)
        return profile
    }

    /**
     * Every change defaults to null, so callers pass only the fields they change. On success the
     * returned user becomes the signed-in user. The response is returned in either case.
     */
    suspend fun updateProfile(
        nameChange: String? = null,
        businessNameChange: String? = null,
        venmoUserNameChange: String? = null,
        emailChange: String? = null,
        fcm_token: String? = null
    ): Response<ApiService.ProfileResponse>{
        val updateProfile = apiService.updateProfile(
            ApiService.UpdateProfileRequestBody(
                emailChange = emailChange,
                nameChange = nameChange,
                businessNameChange = businessNameChange,
                fcm_token = fcm_token,
                venmoUserNameChange = venmoUserNameChange
            ),
        )
        if (updateProfile.isSuccessful) {
            val profileResponse = checkNotNull(updateProfile.body())
            updateCurrentSignedInUser(profileResponse.user)
        }
        return updateProfile
    }

    /**
     * Returns the client secret, or null for a failure status, a missing body or any exception.
     * Exceptions are swallowed without logging.
     */
    suspend fun createStripeAccountSession(): String? {
        return try {
            val response = apiService.createStripeAccountSession()
            if (response.isSuccessful) {
                response.body()?.client_secret
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchStripeFinancialInfo() {
        // Returns at once while a fetch is running, or when a value is cached and no force refresh
        // is pending. For example, the first call with a null cache fetches, and a second call
        // returns early unless forceRefreshStripeFinancialInfoNextRequest was called in between.
        if (isLoadingFinancialInfo || (!forceFetchStripeFinancialInfo && _stripeFinancialInfo.value != null)) return

        try {
            isLoadingFinancialInfo = true
            val response = apiService.getStripeFinancialInfo()
            if (response.isSuccessful) {
                val financialInfo = response.body()
                // Check if payments are available - if not, treat as empty data
                val isPaymentsAvailable = financialInfo?.stripePaymentsAvailable ?: true // A missing flag counts as available
                _stripeFinancialInfo.value = if (isPaymentsAvailable) financialInfo else null

                // Reset the force fetch flag after successful fetch
                forceFetchStripeFinancialInfo = false
            } else {
                // If API call failed, clear the financial info
                _stripeFinancialInfo.value = null
            }
        } catch (e: Exception) {
            Log.e("ProfileRepository", "Error fetching Stripe financial info", e)
            SentryCrashReporter.report(e)
            // If API call failed, clear the financial info
            _stripeFinancialInfo.value = null
        } finally {
            // Cleared in finally so a thrown fetch does not block every later call.
            isLoadingFinancialInfo = false
        }
    }

    /**
     * Only sets the flag. The refetch happens on the next fetchStripeFinancialInfo call, and the
     * flag is cleared only after a successful response.
     */
    fun forceRefreshStripeFinancialInfoNextRequest() {
        forceFetchStripeFinancialInfo = true
    }

    companion object {
        /**
         * Volatile together with the double-checked lock yields one instance even under concurrent
         * initialize calls. Later calls do nothing and ignore their application argument.
         */
        @Volatile
        private var INSTANCE: ProfileRepository? = null

        fun initialize(application: Application) {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE =  ProfileRepository(
                            application,
                            SqliteUtils.getInstance(),
                            ApiService.getInstance(),
                            DataStoreRepository.getInstance(),
                            SupabaseRealtimeRepository.getInstance(),
                            AnalyticsRepository.getInstance(),
                            SqliteUtils.getInstance().database.profileDao()
                        )
                    }
                }
            }
        }

        fun getInstance(): ProfileRepository {
            // Throws if this is called before initialize.
            return INSTANCE ?: throw IllegalStateException("ProfileRepository must be initialized")
        }
    }

    /**
     * This block is placed after every property, because Kotlin runs initializers in textual order
     * and initializeFcmToken reads user and fcmToken. If it came first, those flows would still be
     * null.
     */
    init {
        initializeFcmToken()
    }
}
