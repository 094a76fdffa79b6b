package midanix.ridemeter.fleet

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.screens.MeterViewModel
import midanix.ridemeter.screens.MeterViewModelFactory
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.MeterActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * What the fleet tests share: the app on the local server (stubs/server) with a driver signed in,
 * and a second user of that server (another phone, or the fleet owner on the web) reached over
 * plain HTTP.
 */
object Fleet {
    const val SERVER = "http://127.0.0.1:8765"
    private val http = OkHttpClient()

    /** Signs a new user into the app and loads the profile; returns the profile id. */
    fun signIn(): String = runBlocking {
        val dataStore = DataStoreRepository.getInstance()
        dataStore.setEnvironment(Environment.LOCALHOST)
        dataStore.setMeterFleetOverride(null)
        dataStore.setIsSharingWithFleet(false)
        ApiService.initialize()
        val email = "fleet-${UUID.randomUUID()}@example.com"
        val supabase = SupabaseRealtimeRepository.getInstance()
        supabase.requestOTP(email, true)
        supabase.signInWithOTP(email, code(email))
        ProfileRepository.getInstance().getProfile()
        FleetRepository.getInstance().fetchFleet()
        checkNotNull(dataStore.userPreferencesFlow.first().currentUserProfileId)
    }

    /** The app's view model as MeterActivity makes it, after it starts watching the auth session. */
    fun meter(): MeterViewModel {
        SupabaseRealtimeRepository.getInstance().startObservingAuthSessions(ProcessLifecycleOwner.get().lifecycleScope)
        return MeterViewModelFactory().create(MeterViewModel::class.java)
    }

    /**
     * MeterActivity started, read from the semantics of every window it opens (screen, popups,
     * dialogs): the Compose rule never goes idle over the fleet's dialogs and map, so frames are
     * run by moving the main looper's clock by hand.
     */
    class App {
        private val roots = java.util.Collections.synchronizedList(mutableListOf<ViewRootForTest>())
        init {
            ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
            // Frames run only as the clock moves: a popup's position poll asks for a frame after every frame.
            ShadowChoreographer.setPaused(true)
        }
        val activity: MeterActivity = Robolectric.buildActivity(MeterActivity::class.java).setup().get()

        fun nodes() = roots.toList().filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        fun tagged(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        fun withText(text: String) = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        fun click(node: SemanticsNode?) = checkNotNull(checkNotNull(node).config[SemanticsActions.OnClick].action).invoke()

        /** A finger's tap at the middle of the node tagged [tag], for what only reads pointer input. */
        fun tap(tag: String) {
            val (root, node) = roots.toList().filter { it.view.isAttachedToWindow }.firstNotNullOf { root ->
                root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }?.let { root to it }
            }
            val at = node.boundsInRoot.center
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                root.view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.x, at.y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            }
        }

        /** Runs frames (16 ms of the main looper's clock each) until [check] holds. */
        fun await(check: () -> Boolean) = awaitUntil(20_000, { nodes().map { n -> n.config.filter { it.key.name in setOf("Text", "TestTag", "ContentDescription") }.map { it.value } } }) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); check() }
    }

    /** Premium Fleet as a paying fleet has it: only tests may set it. */
    fun setPremiumFleet(enabled: Boolean?) = runBlocking { DataStoreRepository.getInstance().setMeterFleetOverride(enabled) }

    /** Another user of the server: signs up and keeps the access token. */
    class Remote {
        val email = "remote-${UUID.randomUUID()}@example.com"
        val token: String
        val id: String

        init {
            post("/auth/v1/otp", JSONObject().put("email", email).put("create_user", true), null)
            val session = post("/auth/v1/verify", JSONObject().put("type", "email").put("email", email).put("token", code(email)), null)
            token = session.getString("access_token")
            id = session.getJSONObject("user").getString("id")
        }

        fun api(path: String, body: JSONObject = JSONObject()) = post("/api/$path", body, token)

        /** Creates a fleet with this user as owner; returns the fleet (fleet_id, join_code). */
        fun createFleet(name: String = "Remote fleet"): JSONObject =
            api("fleet/create_fleet", JSONObject().put("name", name)).getJSONObject("fleet")

        fun join(code: String): JSONObject = api("fleet/join_fleet", JSONObject().put("join_code", code)).getJSONObject("fleet")

        /** Joins the fleet's realtime channel (as a phone does) and shows as online at [lat], [lon]. */
        fun goOnline(fleetId: String, lat: Double = 40.7128, lon: Double = -74.0060): WebSocket {
            val topic = "realtime:$fleetId"
            val ws = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:8765/realtime/v1/websocket?vsn=1.0.0").build(), object : WebSocketListener() {})
            val config = JSONObject().put("presence", JSONObject().put("key", id)).put("broadcast", JSONObject().put("self", false))
            ws.send(JSONObject().put("topic", topic).put("event", "phx_join").put("ref", "1").put("join_ref", "1")
                .put("payload", JSONObject().put("config", config).put("access_token", token)).toString())
            val state = JSONObject().put("fleet_location", JSONObject().put("lat", lat).put("lon", lon))
                .put("is_taxi_for_hire", false).put("profile_id", id)
            ws.send(JSONObject().put("topic", topic).put("event", "presence").put("ref", "2").put("join_ref", "1")
                .put("payload", JSONObject().put("type", "presence").put("event", "track").put("payload", state)).toString())
            return ws
        }

        /** Dispatches [targetId] (a member of this user's fleet) to a place; returns the dispatch id. */
        fun dispatch(targetId: String, lat: Double = 40.7580, lon: Double = -73.9855): String {
            val place = JSONObject().put("address", "Times Square, New York").put("place_id", "place-1").put("name", "Times Square")
                .put("dispatch_location", JSONObject().put("lat", lat).put("lon", lon))
            val request = JSONObject().put("dispatch_location", place).put("target_user_id", targetId)
                .put("target_driver_location", JSONObject().put("lat", 40.7128).put("lon", -74.0060))
            return api("dispatch/dispatch_driver", JSONObject().put("dispatch", request)).getJSONObject("dispatch").getString("id")
        }

        fun dispatchStatus(dispatchId: String): String = get("/api/dispatch/get_dispatch?dispatch_id=$dispatchId", token)
            .getJSONObject("dispatch").getString("dispatch_status")
    }

    fun get(path: String, token: String): JSONObject {
        val request = Request.Builder().url(SERVER + path).header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use {
            val text = it.body?.string().orEmpty()
            check(it.isSuccessful) { "$path: ${it.code} $text" }
            return JSONObject(text)
        }
    }

    /** The app's user joins [code]'s fleet through the app's own repository. */
    fun joinInApp(code: String) = runBlocking {
        check(FleetRepository.getInstance().joinFleet(code).isSuccessful)
        FleetRepository.getInstance().fetchFleet()
    }

    fun fleetOrNull() = runBlocking { FleetRepository.getInstance().fleet.first() }

    fun fleetId(): String = runBlocking { checkNotNull(FleetRepository.getInstance().fleet.first()).fleet_id }

    fun post(path: String, body: JSONObject, token: String?): JSONObject {
        val request = Request.Builder().url(SERVER + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use {
            val text = it.body?.string().orEmpty()
            check(it.isSuccessful) { "$path: ${it.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /** Everything [flow] emits from now on, as it arrives. */
    fun <T> collected(flow: Flow<T>): List<T> {
        val seen = java.util.Collections.synchronizedList(mutableListOf<T>())
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { seen.add(it) } }
        return seen
    }

    /** The code the local server logged; its log may sit in any checkout near this one. */
    private fun code(email: String): String {
        val logs = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }.take(4)
            .flatMap { dir -> sequenceOf(dir) + (dir.listFiles()?.asSequence() ?: emptySequence()) + (dir.listFiles()?.asSequence()?.flatMap { it.listFiles()?.asSequence() ?: emptySequence() } ?: emptySequence()) }
            .map { File(it, "stubs/server/target/stub-server.log") }.filter { it.isFile }.distinct().toList()
        val pattern = Regex("one-time code for ${Regex.escape(email)}: (\\d{6})")
        repeat(50) {
            logs.firstNotNullOfOrNull { log -> log.readLines().asReversed().firstNotNullOfOrNull { pattern.find(it)?.groupValues?.get(1) } }?.let { return it }
            Thread.sleep(100)
        }
        error("No one-time code for $email")
    }
}

/** Runs the main looper (view model coroutines) until [check] holds, while IO work goes on. */
fun awaitUntil(timeoutMs: Long = 15_000, state: () -> Any? = { null }, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms; state: ${state()}")
        Thread.sleep(20)
    }
}
