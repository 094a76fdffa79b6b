package midanix.ridemeter.trips

import midanix.ridemeter.repos.loggedCode
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Environment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.sql.SqliteUtils
import org.robolectric.Shadows.shadowOf

/**
 * What the trips tests share: the app pointed at the local server (stubs/server), a driver signed
 * in there with the one-time code the server logs, trips stored on the phone, and a way to watch
 * a view model's effects.
 */
object Trips {
    val context: android.content.Context get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()

    /** USD, base 5.00, 1.00 a mile, 0.50 a minute, no tax. */
    fun usdFare(name: String = "Test fare") = Fare(
        base = 5f,
        minuteRate = 0.5f,
        safeRideFee = 0f,
        minimumFare = 0f,
        metric = false,
        displayName = name,
        distanceRate = 1f,
        currencyCode = "USD",
        minimumFareEnabled = false,
    )

    fun useLocalServer() {
        closeScreens()
        dropRepositoriesOfEarlierTests()
        runBlocking {
            DataStoreRepository.getInstance().setEnvironment(Environment.LOCALHOST)
            DataStoreRepository.getInstance().setMeterProOverride(null)
            CurrencyRepository.getInstance().setCurrencyCode("USD")
            ApiService.initialize()
        }
        awaitUntil { !SubscriptionRepository.getInstance().isMeterProEnabled.value }
        awaitUntil { CurrencyRepository.getInstance().currency.value.currencyCode == "USD" }
    }

    /**
     * Robolectric keeps one class loader, and with it every singleton, from test to test, while
     * each test gets a new Application and Room database (SqliteUtils.initialize replaces its
     * instance). Repositories built in an earlier test would still use that test's database and
     * main looper: drop them, so that this test builds its own.
     */
    private fun dropRepositoriesOfEarlierTests() {
        listOf(
            TripRepository::class.java to "INSTANCE",
            FareRepository::class.java to "instance",
            SubscriptionRepository::class.java to "INSTANCE",
            ProfileRepository::class.java to "INSTANCE",
        ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        ProfileRepository.initialize(context as Application)
    }

    private var screens = ViewModelStore()

    /** A view model as its screen holds it, until [closeScreens]. */
    inline fun <reified T : ViewModel> viewModel(factory: ViewModelProvider.Factory): T =
        ViewModelProvider(screensStore(), factory)[UUID.randomUUID().toString(), T::class.java]

    fun screensStore(): ViewModelStore = screens

    /**
     * Clears the view models built so far, as leaving their screens does. Two fare editors alive
     * at once would keep rewriting FareRepository's one edit in turn.
     */
    fun closeScreens() {
        screens.clear()
        screens = ViewModelStore()
    }

    /** Signs a new driver in; returns the email. */
    fun signIn(): String = runBlocking {
        useLocalServer()
        val email = "trips-${UUID.randomUUID()}@example.com"
        val supabase = SupabaseRealtimeRepository.getInstance()
        supabase.requestOTP(email, true)
        supabase.signInWithOTP(email, loggedCode(email))
        email
    }

    /** Meter Pro as a paying driver has it: only tests may set it. */
    fun setMeterPro(enabled: Boolean) = runBlocking {
        DataStoreRepository.getInstance().setMeterProOverride(enabled)
    }

    fun preferences(): UserPreferences = runBlocking { DataStoreRepository.getInstance().userPreferencesFlow.first() }

    /** A finished ride of [meters] over [minutes], ended [endSeconds] (epoch seconds), stored on the phone only. */
    fun localTrip(
        meters: Float = 3218.688f,
        minutes: Long = 10,
        endSeconds: Long = System.currentTimeMillis() / 1000,
        fare: Fare = usdFare(),
        fees: List<Fee> = emptyList(),
    ): Trip {
        val trip = Trip(
            meters = meters,
            endDate = endSeconds,
            startDate = endSeconds - minutes * 60,
            fareInfo = fare,
            fees = fees,
            encoded_polyline_locations = "_p~iF~ps|U_ulLnnqC",
            is_from_trip_estimate = false,
            client_id = UUID.randomUUID().toString(),
        )
        db { it.insertTrip(trip) }
        return trip
    }

    /** Everything [flow] emits from now on, as it arrives. */
    fun <T> collected(flow: Flow<T>): List<T> {
        val seen = java.util.Collections.synchronizedList(mutableListOf<T>())
        CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { seen.add(it) } }
        return seen
    }
}

/** Room refuses the main thread, where tests run. */
fun <T> db(block: (SqliteUtils) -> T): T = runBlocking(Dispatchers.IO) { block(SqliteUtils.getInstance()) }

/** Runs the main looper (view model coroutines) until [check] holds, while IO work goes on. */
fun awaitUntil(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Runs the main looper for a while, for outcomes that show only as nothing changing. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
