/*
 * Keeps the signed-in user's profile in a Room table and in observable state, refreshes it from
 * the backend API, and clears local data on sign-out. Successful profile fetches and updates all
 * go through updateCurrentSignedInUser, which stores the profile, publishes it on user and records
 * its id in the data store. The trip count is set at the same time, and subscriptions are set too,
 * except in updateSubscriptionStatus. The init block requests an FCM token into fcmToken and
 * watches user to switch the API instance for test accounts. syncTrips uploads dirty trips in the
 * background, guarded by isInitializingAccount, and reports a failed upload through the
 * viewEffects channel.
 */
package midanix.ridemeter.profile

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.custom_fare.FareRepository
import midanix.ridemeter.fees.FeeLineItemRepository
import midanix.ridemeter.history.TripRepository
import midanix.ridemeter.models.Profile
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.ProfileDatabase
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.SharedPreferencesUtils
import retrofit2.Response

/**
 * The constructor is private, so instances come only from getInstance, which wires in the shared
 * repositories.
 */
class ProfileRepository private constructor(
    application: Application,
    private val apiService: ApiService,
    private val tripRepository: TripRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val fareRepository: FareRepository,
    private val feeLineItemRepository: FeeLineItemRepository,
    private val supabaseRepository: SupabaseRealtimeRepository
) {
    /**
     * One-shot UI events; stringRes is a string resource id for the message to show.
     */
    sealed class ViewEffects {
        class ShowLoadingProfileError(val stringRes: Int) : ViewEffects()
    }

    private val _numberOfTrips = MutableStateFlow(0)
    val numberOfTrips: StateFlow<Int> = _numberOfTrips.asStateFlow()

    private val _user = MutableStateFlow<Profile?>(null)
    val user: StateFlow<Profile?> = _user.asStateFlow()

    private val _fcmToken = MutableStateFlow<String?>(null)
    val fcmToken = _fcmToken.asStateFlow()


    /**
     * True while a syncTrips upload is running; syncTrips uses it as a lock so that only one
     * upload runs at a time.
     */
    private val _isInitializingAccount = MutableStateFlow(false)
    val isInitializingAccount: StateFlow<Boolean> = _isInitializingAccount.asStateFlow()

    /**
     * A Channel() built with no arguments has rendezvous capacity, so send suspends until a
     * collector receives. receiveAsFlow delivers each event to just one collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    /**
     * Property initializers and init run in the order they are written, so this block uses only
     * fields declared above it. database is built after it.
     */
    init {
        getNewToken()
        // user starts as null, so the collector does nothing until a test-account profile is
        // emitted. The scope is not stored, so the repository never cancels this collector.
        user.onEach {
            // update instance if profile is for a test account
            if (it?.is_test_account == true) {
                ApiService.changeInstance("https://staging.backend.example/api/")
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    private val database: ProfileDatabase = Room.databaseBuilder(
        application,
        ProfileDatabase::class.java, "profile_database"
    ).build()
    private val profileDao = database.profileDao()

    suspend fun insertItem(item: Profile) {
        profileDao.insert(item)
    }

    /**
     * A null list becomes an empty insert rather than a failure.
     */
    suspend fun insertItems(items: List<Profile>?) {
        profileDao.insertList(items ?: emptyList())
    }

    suspend fun updateItem(item: Profile) {
        profileDao.update(item)
    }

    private suspend fun deleteAllItems() {
        profileDao.deleteAllItems()
    }

    fun getItemById(itemId: String): Flow<Profile?> {
        return profileDao.getItemById(itemId)
    }

    /**
     * The profile is written to Room before it is published. A null user skips the insert, but it
     * still clears user and the stored profile id.
     */
    suspend fun updateCurrentSignedInUser(user: Profile?) {
        user?.let {
            insertItem(it)
        }
        _user.value = user
        dataStoreRepository.setCurrentUserProfileId(user?.id)
    }

    /**
     * A successful response with an empty body makes checkNotNull throw IllegalStateException. A
     * failed response is returned unchanged, and no state is touched.
     */
    suspend fun getProfile(): Response<ApiService.ProfileResponse> {
        val response = apiService.getProfile()
        if (response.isSuccessful) {
            val profile = checkNotNull(response.body())
            val user = profile.user
            updateCurrentSignedInUser(user)
            _numberOfTrips.value = profile.number_of_trips
            InAppPurchaseUtil.getInstance().setSubscriptionsFromServer(profile.subscriptions)
        }
        return response
    }

    /**
     * Only a successful response is returned; on failure, callers get null and the error body is
     * lost.
     */
    suspend fun updateDriverRealtimeStatus(updateFleetLocationBody: ApiService.UpdateFleetLocationBody): Response<Any>? {
        val response = apiService.updateFleetLocation(updateFleetLocationBody)
        if (response.isSuccessful) {
            return response
        }
        return null
    }

    suspend fun updateProfile(
        nameChange: String? = null,
        businessNameChange: String? = null,
        venmoUserNameChange: String? = null,
        emailChange: String? = null,
        fcm_token: String? = null
    ): Response<ApiService.ProfileResponse> {
        // Arguments are positional. The two nulls fill the subscription-flag slots, so a profile
        // edit never sets those flags.
        val updateProfileBody =
            ApiService.UpdateProfileRequestBody(
                emailChange,
                nameChange,
                businessNameChange,
                null,
                null,
                fcm_token,
                venmoUserNameChange
            )
        val response = apiService.updateProfile(updateProfileBody)
        if (response.isSuccessful) {
            val profile = checkNotNull(response.body())
            val user = profile.user
            updateCurrentSignedInUser(user)
            _numberOfTrips.value = profile.number_of_trips
            InAppPurchaseUtil.getInstance().setSubscriptionsFromServer(profile.subscriptions)
        }
        return response
    }

    suspend fun updateSubscriptionStatus(
        isMeterProEnabled: Boolean? = null,
        isAdFreeEnabled: Boolean? = null
    ): Response<ApiService.ProfileResponse> {
        // Only the subscription flags are given. Unlike updateProfile, this does not push the
        // response's subscriptions to InAppPurchaseUtil.
        val updateProfileBody =
            ApiService.UpdateProfileRequestBody(
                null, null, null, isMeterProEnabled, isAdFreeEnabled
            )
        val response = apiService.updateProfile(updateProfileBody)
        if (response.isSuccessful) {
            val profile = checkNotNull(response.body())
            val user = profile.user
            updateCurrentSignedInUser(user)
            _numberOfTrips.value = profile.number_of_trips
        }
        return response
    }

    /**
     * If the remote sign-out fails, the method returns false at once and all local data stays.
     * Otherwise the caches are cleared in the order below.
     */
    suspend fun logOut(context: Context, shouldForceLogOut: Boolean = false): Boolean {
        val isLoggedOut = supabaseRepository.signOut()
        if (!isLoggedOut) {
            return isLoggedOut
        }

        SharedPreferencesUtils.clearOldAccessTokens(context)
        updateCurrentSignedInUser(null)
        _numberOfTrips.value = 0
        SqliteUtils.getInstance().deleteUploadedTrips()
        deleteAllItems()
        // The hasUploadedFares flag is read before dataStoreRepository.clearAllData. Clearing
        // first would lose the flag, and uploaded fares would be kept.
        if (dataStoreRepository.userPreferencesFlow.first().hasUploadedFares) {
            fareRepository.clearAllData()
        }
        dataStoreRepository.clearAllData()
        feeLineItemRepository.clearAllData()
        // The deletion Task is not awaited, and fcmToken keeps its old value.
        FirebaseMessaging.getInstance().deleteToken()
        return isLoggedOut
    }

    /**
     * The fetch is asynchronous. On failure, only a Crashlytics log line is written, and fcmToken
     * keeps its previous value.
     */
    fun getNewToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                FirebaseCrashlytics.getInstance().log("fcm_token_fetch_fail")
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result!!

            onNewFcmToken(token)
        })
    }

    fun syncTrips(context: Context) {
        // compareAndSet(false, true) claims the flag atomically. A second call made while an
        // upload runs returns without doing anything, and so does a call made while signed out.
        if (supabaseRepository.isLoggedIn() && _isInitializingAccount.compareAndSet(false, true)) {
            GlobalScope.launch(ApiService.getCoroutineExceptionHandler()) {
                try {
                    val tripsFromDb = SqliteUtils.getInstance().allTrips
                    val dirtyTrips = tripsFromDb.filter { it.dirty }
                    // With no dirty trips, no request is made and the response stays null.
                    val uploadTripsResponse = if (dirtyTrips.isEmpty()) {
                        null
                    } else tripRepository.uploadTrips(dirtyTrips)
                    // Because the check is "== false", a null response (nothing uploaded) sends no
                    // effect. Only an unsuccessful response does, for example a 500 from
                    // uploadTrips.
                    if (uploadTripsResponse?.isSuccessful == false) {
                        _viewEffects.send(ViewEffects.ShowLoadingProfileError(R.string.network_error))
                    }
                } finally {
                    // The flag is reset in finally, so a thrown upload error still frees later
                    // syncs. The exception itself goes to the ApiService handler.
                    _isInitializingAccount.value = false
                }
            }
        }
    }

    fun onNewFcmToken(token: String) {
        _fcmToken.value = token
    }

    companion object {
        /**
         * The singleton is created on the first getInstance call and then reused; the application
         * passed to later calls is ignored.
         */
        private var profileRepository: ProfileRepository? = null
        fun getInstance(application: Application): ProfileRepository {
            if (profileRepository == null) {
                profileRepository = ProfileRepository(
                    application,
                    ApiService.getInstance(),
                    TripRepository.getInstance(),
                    dataStoreRepository = DataStoreRepository.getInstance(application),
                    fareRepository = FareRepository.getInstance(application),
                    feeLineItemRepository = FeeLineItemRepository.getInstance(application),
                    supabaseRepository = SupabaseRealtimeRepository.getInstance()
                )
            }
            // profileRepository is a mutable property and cannot be smart-cast, so checkNotNull
            // unwraps it.
            return checkNotNull(profileRepository)
        }
    }
}
