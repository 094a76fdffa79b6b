package midanix.ridemeter.afterride

import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.sql.SqliteUtils

/**
 * What the after-ride tests share: the app pointed at the local server (stubs/server), a driver
 * signed in there with the one-time code the server logs, and a finished meter ride stored on the
 * phone and uploaded, as the ride screen leaves it.
 */
object AfterRide {
    val context: android.content.Context get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()

    /** USD, base 5.00, 1.00 a mile, 0.50 a minute, no tax: 2 miles in 10 minutes cost 12.00. */
    fun usdFare() = Fare(
        base = 5f,
        minuteRate = 0.5f,
        safeRideFee = 0f,
        minimumFare = 0f,
        metric = false,
        displayName = "Test fare",
        distanceRate = 1f,
        currencyCode = "USD",
        minimumFareEnabled = false,
    )

    fun useLocalServer() = runBlocking {
        DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST)
        DataStoreRepository.getInstance().setMeterProOverride(null)
        ApiService.initialize()
    }

    /** Signs a new driver in; returns the email. */
    fun signIn(): String = runBlocking {
        useLocalServer()
        val email = "driver-${UUID.randomUUID()}@example.com"
        val supabase = SupabaseRealtimeRepository.getInstance()
        supabase.requestOTP(email, true)
        supabase.signInWithOTP(email, codeFromServerLog(email))
        email
    }

    fun signOut() = runBlocking { SupabaseRealtimeRepository.getInstance().signOut() }

    /** Meter Pro as a paying driver has it: only tests may set it. */
    fun setMeterPro(enabled: Boolean) = runBlocking {
        DataStoreRepository.getInstance().setMeterProOverride(enabled)
    }

    /** A finished 2 mile, 10 minute ride, stored locally and on the server. */
    fun finishedTrip(upload: Boolean = true): Trip = runBlocking {
        val end = System.currentTimeMillis()
        val trip = Trip(
            meters = 3218.688f,
            endDate = end,
            startDate = end - 10 * 60_000L,
            fareInfo = usdFare(),
            encoded_polyline_locations = "_p~iF~ps|U_ulLnnqC",
            is_from_trip_estimate = false,
            client_id = UUID.randomUUID().toString(),
        )
        SqliteUtils.getInstance().insertTrip(trip)
        if (upload) TripRepository.getInstance().uploadTripSafely(trip).getOrThrow() else trip
    }

    /** The trip as the server holds it (also stored locally again). */
    fun serverTrip(tripId: String): Trip? = runBlocking { TripRepository.getInstance().getTrip(tripId) }

    fun localTrip(tripId: String): Trip = SqliteUtils.getInstance().getTrip(tripId)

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
}

/** Runs the main looper (view model coroutines) until check holds, while IO work goes on. */
fun awaitUntil(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Runs the main looper for a while, for outcomes that show only as nothing changing. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
