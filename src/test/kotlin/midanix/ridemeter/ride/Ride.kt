package midanix.ridemeter.ride

import midanix.ridemeter.repos.loggedCode
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import java.time.Duration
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

    /** Makes [fare] the selected fare, with the fare settings a new user has (no surge, no minimum fare, no Pro). */
    fun selectFare(fare: Fare) = runBlocking {
        val dataStore = DataStoreRepository.getInstance()
        dataStore.setSurgeGlobalMultiplier(1f)
        dataStore.isMinimumFareAlwaysOn(false)
        dataStore.setGPSAccuracyThreshold(50)
        dataStore.setMeterProOverride(null)
        dataStore.setSelectedFare(fare)
    }

    /** A GPS fix [km] kilometres north of 52.0, 13.0, reported by the platform's location service. */
    fun drive(km: Double, accuracy: Float = 5f) {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.0 + km / 111.2; longitude = 13.0; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Location (and notification) permission granted, the GPS provider on. */
    fun grantLocation() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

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
        supabase.signInWithOTP(email, loggedCode(email))
    }

    /** Runs the main looper until [check] holds (IO work goes on meanwhile); false on time-out. */
    fun settle(timeoutMs: Long = 10_000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            Snapshot.sendApplyNotifications() // as the Compose runtime does each frame
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
