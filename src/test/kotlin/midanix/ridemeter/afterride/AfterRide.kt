package midanix.ridemeter.afterride

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FeeLineItemRepository
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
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

    fun useLocalServer() {
        dropRepositoriesOfEarlierTests()
        runBlocking {
            DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST)
            DataStoreRepository.getInstance().setMeterProOverride(null)
            ApiService.initialize()
        }
        awaitUntil { !SubscriptionRepository.getInstance().isMeterProEnabled.value }
    }

    /**
     * Robolectric keeps every singleton from test to test while each test gets a new Application
     * and Room database: drop the repositories an earlier test built, so this test builds its own.
     */
    private fun dropRepositoriesOfEarlierTests() {
        listOf(
            TripRepository::class.java to "INSTANCE",
            SubscriptionRepository::class.java to "INSTANCE",
            ProfileRepository::class.java to "INSTANCE",
            FeeLineItemRepository::class.java to "INSTANCE",
            MeterPayRepository::class.java to "INSTANCE",
            MeterRidingRepository::class.java to "instance",
        ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        ProfileRepository.initialize(context as Application)
        MeterRidingRepository.initialize(context)
    }

    /** Signs a new driver in; returns the email. */
    fun signIn(): String = runBlocking {
        useLocalServer()
        val email = "driver-${UUID.randomUUID()}@example.com"
        val supabase = SupabaseRealtimeRepository.getInstance()
        supabase.requestOTP(email, true)
        supabase.signInWithOTP(email, midanix.ridemeter.repos.loggedCode(email))
        email
    }

    fun signOut() = runBlocking { SupabaseRealtimeRepository.getInstance().signOut() }

    /** Meter Pro as a paying driver has it: only tests may set it. */
    fun setMeterPro(enabled: Boolean) {
        runBlocking { DataStoreRepository.getInstance().setMeterProOverride(enabled) }
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value == enabled }
    }

    /** A finished 2 mile, 10 minute ride, stored locally and on the server. */
    fun finishedTrip(upload: Boolean = true): Trip = runBlocking(Dispatchers.IO) {
        val end = System.currentTimeMillis() / 1000
        val trip = Trip(
            meters = 3218.688f,
            endDate = end,
            startDate = end - 10 * 60L,
            fareInfo = usdFare(),
            encoded_polyline_locations = "_p~iF~ps|U_ulLnnqC",
            is_from_trip_estimate = false,
            client_id = UUID.randomUUID().toString(),
        )
        SqliteUtils.getInstance().insertTrip(trip)
        if (upload) TripRepository.getInstance().uploadTripSafely(trip).getOrThrow() else trip
    }

    /** The trip as the server holds it (also stored locally again). */
    fun serverTrip(tripId: String): Trip? = runBlocking(Dispatchers.IO) { TripRepository.getInstance().getTrip(tripId) }

    fun localTrip(tripId: String): Trip = db { it.getTrip(tripId) }
}

/** Room refuses the main thread, where tests run. */
fun <T> db(block: (SqliteUtils) -> T): T = runBlocking(Dispatchers.IO) { block(SqliteUtils.getInstance()) }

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
