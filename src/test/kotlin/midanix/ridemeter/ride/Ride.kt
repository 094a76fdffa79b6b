package midanix.ridemeter.ride

import android.os.Looper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.sql.SqliteUtils
import org.robolectric.Shadows.shadowOf

/** What the ride tests share: a fare, the app on the local server (stubs/server), a signed-in driver. */
object Ride {
    /** The singletons MeterApplication sets up, for tests that start below it. */
    fun init() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        DataStoreRepository.initialize(app)
        if (runCatching { SqliteUtils.getInstance() }.isFailure) SqliteUtils.initialize(app)
        MeterRidingRepository.initialize(app)
    }

    /** USD, 3.00 base, 1.00 a km, 0.50 a minute, 10.00 minimum. */
    fun fare(minuteRate: Float = 0.5f, minimumFare: Float = 10f, surge: Float = 1f) = Fare(
        base = 3f, minuteRate = minuteRate, safeRideFee = 0f, minimumFare = minimumFare, metric = true,
        displayName = "Test fare", distanceRate = 1f, currencyCode = "USD",
    ).also { it.surge = surge }

    fun useLocalServer() = runBlocking {
        DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST)
        ApiService.initialize()
    }

    /** Signs a new driver in with the one-time code the local server logs. */
    fun signIn() = runBlocking {
        useLocalServer()
        val email = "ride-${UUID.randomUUID()}@example.com"
        val supabase = SupabaseRealtimeRepository.getInstance()
        supabase.requestOTP(email, true)
        supabase.signInWithOTP(email, codeFromServerLog(email))
    }

    private fun codeFromServerLog(email: String): String {
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        var log: File? = null
        while (dir != null && log == null) {
            log = File(dir, "stubs/server/target/stub-server.log").takeIf { it.exists() }
            dir = dir.parentFile
        }
        val pattern = Regex("one-time code for ${Regex.escape(email)}: (\\d{6})")
        repeat(50) {
            log?.readLines()?.asReversed()?.firstNotNullOfOrNull { pattern.find(it)?.groupValues?.get(1) }?.let { return it }
            Thread.sleep(100)
        }
        error("No one-time code for $email in ${log ?: "the stub server log"}")
    }

    /** Runs the main looper until [check] holds (IO work goes on meanwhile); false on time-out. */
    fun settle(timeoutMs: Long = 10_000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
