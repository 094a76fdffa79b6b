package midanix.ridemeter.account

import android.os.Looper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The singletons these jobs use, on the LOCALHOST environment (the stubs/ server). Each initialize
 * is a no-op once the Application has made the instance.
 */
internal fun initAccountSingletons() {
    val app: android.app.Application = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    DataStoreRepository.initialize(app)
    runBlocking { DataStoreRepository.getInstance().setEnvironment(midanix.ridemeter.models.Environment.LOCALHOST) }
    midanix.ridemeter.sql.SqliteUtils.initialize(app)
    SupabaseRealtimeRepository.initialize(app)
    midanix.ridemeter.repository.ProfileRepository.initialize(app)
}

/** Runs the main looper until [condition] holds; the app's network calls run on other threads. */
internal fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met within $timeoutMs ms")
}

/**
 * Runs what the main looper still holds for a short while. DataStore runs an edit's transform in
 * the caller's context, so an edit a view model started on Main must finish before the test ends;
 * Robolectric drops queued runnables between tests, which would leave the shared DataStore stuck.
 */
internal fun drainMainLooper(ms: Long = 400) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The newest one-time code the stubs/ server logged for [email]. */
internal fun loggedOneTimeCode(email: String): String {
    val pattern = Regex("""one-time code for ${Regex.escape(email.lowercase())}: (\d{6})""")
    repeat(50) {
        stubServerLogs().firstNotNullOfOrNull { log -> pattern.findAll(log.readText()).lastOrNull()?.groupValues?.get(1) }
            ?.let { return it }
        Thread.sleep(100)
    }
    error("no code logged for $email")
}

/** stubs/server/target/stub-server.log above the working directory, or the running server's output. */
private fun stubServerLogs(): List<File> {
    val above = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
        .map { File(it, "stubs/server/target/stub-server.log") }
    val running = File("/proc").listFiles().orEmpty().asSequence()
        .filter { runCatching { File(it, "cmdline").readText().contains("midanix.ridemeter.stub.StubServer") }.getOrDefault(false) }
        .map { File(it, "fd/1") }
    return (above + running).filter { it.canRead() }.toList()
}

internal fun newDriverEmail() = "driver-${UUID.randomUUID().toString().take(8)}@example.com"

/** Signs a new driver in through the app's Supabase repository, with the code the server logged. */
internal fun signInNewDriver(): String = runBlocking {
    val email = newDriverEmail()
    val supabase = SupabaseRealtimeRepository.getInstance()
    supabase.requestOTP(email, shouldCreateUser = true)
    supabase.signInWithOTP(email, loggedOneTimeCode(email))
    email
}

/**
 * A signed-in fleet owner whose fleet is stored locally. Premium Fleet is turned on through the
 * app's own developer override, the only way a test may pass that gate.
 */
internal fun signInFleetOwnerWithPremiumFleet(): ApiService.Fleet = runBlocking {
    signInNewDriver()
    ApiService.getInstance().createFleet()
    val fleet = FleetRepository.getInstance().fetchFleet().body()?.fleet ?: error("no fleet")
    // The fleet's fare, which the estimates price rides with.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { midanix.ridemeter.repository.FareRepository.getInstance().upsertFare(
        midanix.ridemeter.models.Fare(base = 3f, minuteRate = 0.5f, safeRideFee = 0f, minimumFare = 0f, metric = true,
            displayName = "Fleet fare", distanceRate = 1f, currencyCode = "USD", isFromFleet = true, fleet_id = fleet.fleet_id),
    ) }
    DataStoreRepository.getInstance().setMeterFleetOverride(true)
    fleet
}

internal fun place(name: String, lat: Double, lng: Double) =
    ApiService.TripLocationInput(name = name, placeId = null, address = name, location = ApiService.LatLng(lat, lng))

/** A ride booked for a new rider an hour ahead (with [stops] on the way), the way the create screen books one. */
internal fun bookRide(
    fleetId: String, riderPhone: String = "+12015550123", stops: List<ApiService.TripLocationInput>? = null,
): midanix.ridemeter.models.ScheduledRide = runBlocking {
    val repository = midanix.ridemeter.repository.ScheduledRideRepository.getInstance()
    val start = java.time.Instant.now().plusSeconds(3600).toString()
    val estimate = repository.getFleetEstimate(
        fleetId = fleetId,
        origin = place("Union Square", 37.7880, -122.4075),
        destination = place("Ferry Building", 37.7955, -122.3937),
        waypoints = stops,
        startTimestamp = start,
    ) ?: error("no estimate")
    repository.createScheduledRideWithEstimate(
        fleetId = fleetId,
        estimateId = estimate.rideOptionPreviews.first().tripPreviewWithReceiptInfo.id,
        riderInfo = ApiService.CreateRiderInfo(email = null, first_name = "Ada", last_name = "Rider", phone = riderPhone),
        scheduledTime = start,
        passengerCount = 1,
        preferredDriverId = null,
        notes = null,
        skipPayment = true,
    ) ?: error("ride not created")
}

/** Turns the developer overrides off again: the DataStore outlives a test. */
internal fun clearDeveloperOverrides() = runBlocking {
    DataStoreRepository.getInstance().setMeterProOverride(null)
    DataStoreRepository.getInstance().setMeterFleetOverride(null)
}
