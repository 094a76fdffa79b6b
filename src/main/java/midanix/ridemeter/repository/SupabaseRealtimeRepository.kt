/*
 * Holds a single process-wide repository around one Supabase client that handles email and phone
 * OTP sign-in, watches the auth session, signs out, and runs one realtime channel per fleet. That
 * channel carries walkie-talkie broadcasts, kick broadcasts, dispatch row inserts and updates, and
 * fleet presence. subscribeToRealtime records subscribedFleetId and subscribedProfileId, which
 * then gate sendMessage, sendPresence, isSubscribed and maybeUnsubscribe. Incoming messages reach
 * the UI through viewEffects, and presence reaches it through presenceData. initialize must run
 * before instance or getInstance.
 */
package midanix.ridemeter.repository

import android.annotation.SuppressLint
import android.app.Application
import android.icu.util.TimeZone
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.superwall.sdk.Superwall
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.presenceDataFlow
import io.github.jan.supabase.realtime.realtime
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Location
import midanix.ridemeter.sql.JsonTypeConverters

/**
 * The constructor is private, so the only way to create an instance is through companion
 * initialize, and the Application is kept for as long as that instance lives.
 */
class SupabaseRealtimeRepository private constructor(internal val application: Application) {

    sealed class ViewEffects {
        class PlayMessage(val message: Message) : ViewEffects()
        data object ShowLoginScreen : ViewEffects()
    }

    /**
     * With SupervisorJob, a failed child such as one subscribe attempt does not cancel the other
     * coroutines launched on this scope.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * The channel uses the default rendezvous capacity, so send suspends until a collector takes
     * the effect, and receiveAsFlow hands each effect to only one collector.
     */
    internal val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()
    internal val dataStoreRepository by lazy {
        DataStoreRepository.getInstance()
    }
    private val profileRepository by lazy {
        ProfileRepository.getInstance()
    }

    private val fleetRepository by lazy {
        FleetRepository.getInstance()
    }
    /**
     * These are set in subscribeToRealtime and cleared only by maybeUnsubscribe when
     * shouldKeepRealtimeConnection is false. While the profile id is null, sendMessage returns
     * false, sendPresence returns without sending, and isSubscribed returns false.
     */
    private var subscribedFleetId: String? = null
    private var subscribedProfileId: String? = null
    /**
     * This is true from the guard in subscribeToRealtime until channel.subscribe returns or
     * throws, and it stops a second set of collectors from being added while a join is pending.
     */
    @Volatile
    private var subscribeInProgress = false
    /**
     * The map is keyed by profile_id, replaced as a whole on each presence emission, and emptied
     * on a full unsubscribe.
     */
    internal val _presenceDataStateFlow = MutableStateFlow<Map<String, FleetLocationPresence>>(emptyMap())
    val presenceData = _presenceDataStateFlow.map { it }
    /**
     * Collectors of processedAuthStatus receive nothing until a non-null status has been stored
     * here.
     */
    internal val _processedAuthStatus = MutableStateFlow<SessionStatus?>(null)
    val processedAuthStatus = _processedAuthStatus.filterNotNull()

    /**
     * While this is true, maybeUnsubscribe only untracks presence, and the channels and subscribed
     * ids stay in place.
     */
    var shouldKeepRealtimeConnection = true
    /**
     * This is attached to the launch in ensureRealtimeSubscription, so a failure from
     * subscribeToRealtime or its child collectors is logged rather than crashing the app.
     */
    private val coroutineSocketExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("SupabaseRealtimeRepository", "Realtime connection error", throwable)
    }

    /**
     * The lazy block runs once, and runBlocking blocks whichever thread first reads supabase until
     * createSupabaseClient returns.
     */
    val supabase: SupabaseClient by lazy {
        runBlocking {
            createSupabaseClient(this@SupabaseRealtimeRepository)
        }
    }

    /**
     * Untracking first removes this profile from the fleet's presence for other members. Only when
     * shouldKeepRealtimeConnection is false does it drop every channel and reset the ids, and with
     * subscribedFleetId null the guard in subscribeToRealtime lets the next subscription start
     * over.
     */
    suspend fun maybeUnsubscribe() {
        subscribedFleetId?.let { fleetId ->
            subscribedProfileId?.let { profileId ->
                val channel = channel(fleetId, profileId)
                channel.untrack()
            }
        }
        if (!shouldKeepRealtimeConnection) {
            Log.d("SupabaseRealtimeRepository", "Unsubscribing")
            supabase.realtime.removeAllChannels()
            _presenceDataStateFlow.value = emptyMap()
            subscribedFleetId = null
            subscribedProfileId = null
        }
    }

    /**
     * The public order is profileId then fleetId, the reverse of the private channel, so named
     * arguments keep the two apart.
     */
    fun realtimeChannel(profileId: String, fleetId: String): RealtimeChannel = channel(
        fleetId= fleetId,
        profileId = profileId,
    )

    /**
     * The fleet id is the channel id and the profile id is the presence key, so each member's
     * presence entry is keyed by profile. With receiveOwnBroadcasts on, this device also gets its
     * own walkie-talkie messages and kicks.
     */
    private fun channel(fleetId: String, profileId: String): RealtimeChannel = supabase.realtime.channel(
        channelId = fleetId,
        builder = {
            presence { key = profileId }
            broadcast {
                receiveOwnBroadcasts = true
            }
        }
    )

    /**
     * This runs in its own IO scope rather than the repository scope, and it fetches the profile
     * before the fleet, one after the other; failures go to ApiService's handler.
     */
    internal fun fetchUserInfo() {
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
            profileRepository.getProfile()
            fleetRepository.fetchFleet()
        }
    }

    /**
     * The language tag is locale language plus country, for example "en-US", and the time zone is
     * an ID such as "Europe/Berlin". Both are sent as user metadata with the OTP request, and
     * createUser controls whether an unknown email may get an account.
     */
    suspend fun requestOTP(email: String, shouldCreateUser: Boolean) {
        val locale = Locale.getDefault()
        val language = "${locale.language}-${locale.country}"
        val timeZone = TimeZone.getDefault().id
        supabase.auth.signInWith(OTP) {
            this.email = email
            this.createUser = shouldCreateUser
            data = buildJsonObject {
                put("accept_language", language)
                put("time_zone", timeZone)
            }
        }
    }

    /**
     * This builds the same metadata as requestOTP but sends the code to a phone number.
     */
    suspend fun requestPhoneOTP(phone: String, shouldCreateUser: Boolean) {
        val locale = Locale.getDefault()
        val language = "${locale.language}-${locale.country}"
        val timeZone = TimeZone.getDefault().id
        supabase.auth.signInWith(OTP) {
            this.phone = phone
            this.createUser = shouldCreateUser
            data = buildJsonObject {
                put("accept_language", language)
                put("time_zone", timeZone)
            }
        }
    }

    /**
     * This is the payload of the "walkie-talkie-broadcast" event, encoded on send and decoded on
     * receive, for example {"message":"hi"}.
     */
    @Serializable
    class Message(
        val message: String
    )

    /**
     * This is the payload decoded from "kick" broadcasts on the fleet channel.
     */
    @Serializable
    data class Kick(
        val targetKey: String
    )

    @Serializable
    data class ProfileUpsert(
        private val id: String,
        private val email: String
    )

    /**
     * It returns false when no profile is subscribed or the channel is not SUBSCRIBED. A true
     * result only means the broadcast call returned without throwing, not that anyone received the
     * message.
     */
    suspend fun sendMessage(fleetId: String, message: String): Boolean {
        val profileId = subscribedProfileId ?: return false
        val channel = channel(fleetId, profileId)
        if (channel.status.value != RealtimeChannel.Status.SUBSCRIBED) {
            return false
        }
        channel.broadcast(
            "walkie-talkie-broadcast",
            JsonTypeConverters.ignoreUnknownKeysJson.encodeToJsonElement(Message(message)).jsonObject
        )
        return true
    }

    /**
     * The snake_case field names are the JSON keys used in presence state, and profile_id is the
     * key of presenceData.
     */
    @Serializable
    data class FleetLocationPresence(
        val fleet_location: Location,
        private val is_taxi_for_hire: Boolean,
        val profile_id: String
    )

    /**
     * With no subscribed profile it returns silently. If either the channel or the socket is not
     * ready, it logs and records an analytics event instead of sending. Calling track replaces
     * this client's previous presence payload.
     */
    suspend fun sendPresence(fleetId: String, fleetPresence: FleetLocationPresence) {
        val profileId = subscribedProfileId ?: return
        val channel = channel(fleetId, profileId)
        if (!isSubscribed(fleetId)) {
            Log.w(
                "SupabaseRealtimeRepository",
                "sendPresence while not subscribed. channelStatus=${channel.status.value} realtimeStatus=${supabase.realtime.status.value}",
            )
            AnalyticsRepository.getInstance().track("fleet_presence_sent_while_not_subscribed")
            return
        }
        Log.d("SupabaseRealtimeRepository", "Sending presence for fleet $fleetId: $fleetPresence")
        channel.track(JsonTypeConverters.ignoreUnknownKeysJson.encodeToJsonElement(fleetPresence).jsonObject)
    }

    /**
     * It returns early while the socket is CONNECTING or the fleet is already subscribed.
     * Otherwise it passes the launched coroutine's own scope on, so every collector becomes a
     * child of that one job and is cancelled together with it.
     */
    fun ensureRealtimeSubscription(profileId: String, fleetId: String) {
        if (isSubscribed(fleetId) || supabase.realtime.status.value == Realtime.Status.CONNECTING) {
            return
        }
        scope.launch(coroutineSocketExceptionHandler) {
            subscribeToRealtime(fleetId, profileId, this)
        }
    }

    @Synchronized
    private fun subscribeToRealtime(fleetId: String, profileId: String, coroutineScope: CoroutineScope) {
        val channel = channel(
            fleetId = fleetId,
            profileId = profileId
        )

        // A second call for the same fleet returns early unless the channel is UNSUBSCRIBED and no
        // subscribe is in progress. This keeps the flows below from getting a second set of collectors.
        if (subscribedFleetId == fleetId && (subscribeInProgress || channel.status.value != RealtimeChannel.Status.UNSUBSCRIBED)) {
            return
        }

        // The ids are set before the join finishes, so senders can find the profile id at once but
        // are still blocked by the channel status checks.
        subscribedFleetId = fleetId
        subscribedProfileId = profileId
        subscribeInProgress = true

        // Each message becomes PlayMessage. Because the effect channel is rendezvous, later
        // messages wait until the UI collects this one.
        channel.broadcastFlow<Message>("walkie-talkie-broadcast").onEach { message ->
            Log.d("FleetService", "Received message: $message")
            _viewEffects.send(ViewEffects.PlayMessage(message))
        }.catch { e ->
            subscribeToRealtimeMessageError(this, e)
        }.launchIn(coroutineScope)

        // A kick addressed to this profile untracks presence and stops sharing with the fleet.
        // subscribedFleetId and subscribedProfileId keep their old values.
        channel.broadcastFlow<Kick>("kick").onEach { kick ->
            subscribeToRealtimeKick(kick, profileId, channel, this@SupabaseRealtimeRepository)
        }.catch { e ->
            subscribeToRealtimeKickError(this, e)
        }.launchIn(coroutineScope)

        // Inserts are filtered to dispatches whose target is this profile, and updates to
        // dispatches this profile sent. supabase-kt sends the Postgres change filters with the
        // channel join, so both flows are declared before subscribe.
        channel.postgresChangeFlow<PostgresAction.Insert>("public") {
            table = "dispatch"
            filter("target_user_id", FilterOperator.EQ, profileId)
        }.onEach { insert ->
            Log.d("FleetService", "Received dispatch insert: ${insert.record}")
            subscribeToRealtimeInsert(insert)
        }.catch { e ->
            subscribeToRealtimeInsertError(this, e)
        }.launchIn(coroutineScope)

        channel.postgresChangeFlow<PostgresAction.Update>("public") {
            table = "dispatch"
            filter("dispatcher_user_id", FilterOperator.EQ, profileId)
        }.onEach { update ->
            Log.d("FleetService", "Received dispatch update: ${update.record}")
            subscribeToRealtimeUpdate(update)
        }.catch { e ->
            handleDispatchError(this, e)
        }.launchIn(coroutineScope)

        // Each emission is the full current presence list. associateBy keeps the last entry for a
        // repeated profile_id, so two entries for "p1" leave one.
        val presenceDataFlow = channel.presenceDataFlow<FleetLocationPresence>()
        presenceDataFlow.onEach {
            Log.d("SupabaseRealtimeRepository", "Received presence data: $it")
            _presenceDataStateFlow.value = it.associateBy { presenceData -> presenceData.profile_id }
        }.catch { e ->
            Log.e("SupabaseRealtimeRepository", "Presence data error", e)
        }.launchIn(coroutineScope)

        Log.d("SupabaseRealtimeRepository", "Subscribing to fleetId: $fleetId")
        // A failed subscribe ends the collectors above with it, so a later call sets them up once.
        coroutineScope.launch {
            try {
                channel.subscribe()
            } finally {
                subscribeInProgress = false
            }
        }
    }

    /**
     * This checks the fleetId passed in, not subscribedFleetId, and it needs both the channel to
     * be SUBSCRIBED and the socket to be CONNECTED.
     */
    fun isSubscribed(fleetId: String): Boolean {
        val profileId = subscribedProfileId ?: return false
        val channel = channel(fleetId, profileId)
        return channel.status.value == RealtimeChannel.Status.SUBSCRIBED &&
            supabase.realtime.status.value == Realtime.Status.CONNECTED
    }

    /**
     * On success the client's sessionStatus becomes Authenticated, which the collector started in
     * startObservingAuthSessions receives; failures propagate to the caller.
     */
    suspend fun signInWithOTP(email: String, code: String) {
        supabase.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email, token = code)

    }

    suspend fun signInWithPhoneOTP(phone: String, otp: String) {
        supabase.auth.verifyPhoneOtp(type = OtpType.Phone.SMS, phone = phone, token = otp)
    }

    private var sessionStatusJob: Job? = null

    /**
     * The previous job is cancelled first, so only one collector processes session changes, and it
     * stops when the given lifecycle scope ends.
     */
    fun startObservingAuthSessions(lifecycleScope: LifecycleCoroutineScope) {
        sessionStatusJob?.cancel()
        sessionStatusJob = lifecycleScope.launch {
            supabase.auth.sessionStatus.collect(AuthSessionCollector(this@SupabaseRealtimeRepository))
        }
    }

    /** After a sign-in: records the first login time (the purchases login runs in AuthSessionCollector). */
    internal suspend fun syncPurchasesAndAnalytics() {
        recordFirstLogin()
    }

    internal suspend fun handleNotAuthenticated(status: SessionStatus.NotAuthenticated, analytics: AnalyticsRepository) {
        clearAuthState(status, this, analytics)
    }

    /**
     * This reads the current sessionStatus snapshot and makes no network call; only an
     * Authenticated status counts as logged in.
     */
    fun isLoggedIn(): Boolean {
        return userSession != null
    }
    val isLoggedIn: Boolean
        @JvmName("loggedIn") get() = isLoggedIn()

    /**
     * Any status other than Authenticated, such as loading or not authenticated, yields null.
     */
    private val session: UserSession?
        get() {
            val status = supabase.auth.sessionStatus.value
            if (status is SessionStatus.Authenticated) {
                return status.session!!
            }
            return null
        }

    val userSession: UserSession?
        @JvmName("userSession") get() = session
    fun getUserSession() = userSession

    /**
     * LOCAL scope ends the session on this device only. Any exception is reported to Sentry and
     * turned into false.
     */
    suspend fun signOut() : Boolean {
        return try {
            supabase.auth.signOut(SignOutScope.LOCAL)
            true
        } catch (e: Exception) {
            SentryCrashReporter.report(e)
            false
        }
    }

    /**
     * If signOut failed, clearSession still drops the stored session. The Superwall reset runs
     * either way, and its failure is only logged.
     */
    suspend fun logOut() {
        val loggedOut = signOut()
        if (!loggedOut) {
            supabase.auth.clearSession()
        }
        
        // Reset the Superwall user
        try {
            Superwall.instance.reset()
            Log.d("SupabaseRealtimeRepository", "Superwall user reset on logout")
        } catch (e: Exception) {
            Log.e("SupabaseRealtimeRepository", "Failed to reset Superwall user: ${e.message}")
        }
    }

    /**
     * After a successful registration it loads profile and fleet through fetchUserInfo, and
     * onFailure does nothing.
     */
    internal val userRegistrationCallback = object : IntercomStatusCallback {
        override fun onSuccess() {
            fetchUserInfo()
        }

        override fun onFailure(intercomError: IntercomError) {
        }
    }

    /**
     * Each call to initialize replaces INSTANCE, and getInstance throws IllegalStateException
     * through checkNotNull if initialize has not run.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: SupabaseRealtimeRepository? = null
        val instance: SupabaseRealtimeRepository
            @JvmName("instance") get() = getInstance()

        fun initialize(application: Application) {
            INSTANCE = SupabaseRealtimeRepository(
                application = application
            )
        }
        fun getInstance(): SupabaseRealtimeRepository {
            return checkNotNull(INSTANCE)
        }
    }
}
