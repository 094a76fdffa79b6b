/*
 * Builds the list of ride services offered when starting a ride and shares it as a StateFlow. The
 * list combines cached services from SQLite (through StartRideRepositoryFilterFlow), custom fares,
 * fleet fares, the signed-in profile and the current fleet. fetchFareInfo refreshes the cached
 * Uber and Lyft services from the API and sets lastCacheTime, which isDataStale and the filter
 * flow both read. getCurrentlySelectedService reads rideServices.value, so it sees an empty list
 * until a subscriber has started the flow. One instance is created and reused through getInstance.
 */
package midanix.ridemeter.start_ride

import android.app.Application
import android.location.Location
import android.os.SystemClock

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.SqliteUtils

import retrofit2.Response

class StartRideRepository private constructor(
  val application: Application,
  private val dataStoreRepository: DataStoreRepository,
  val supabaseRepository: SupabaseRealtimeRepository = SupabaseRealtimeRepository.getInstance()
) {

  /**
   * Null until fetchFareInfo first succeeds, which makes isDataStale true and lets the filter pass
   * empty lists.
   */
  var lastCacheTime: Long? = null
    private set

  /**
   * Once lastCacheTime is set, empty database lists are skipped and combine keeps its last
   * services list.
   */
  private val fareInfo: Flow<List<RideService>> = StartRideRepositoryFilterFlow(SqliteUtils.getInstance().allRideServicesFlow, this)

  private val profile = midanix.ridemeter.profile.ProfileRepository.getInstance(application).user

  private val customFareFlow = SqliteUtils.getInstance().allCustomFaresFlow

  private val faresFromFleet: Flow<List<Fare>> = SqliteUtils.getInstance().faresFromFleet

  private val fleetRepository = midanix.ridemeter.fleet.FleetRepository.getInstance(application)
  /**
   * Re-runs whenever any of the five flows emits, once each has emitted at least once; the result
   * is the cached services followed by a fleet entry, then a custom entry.
   */
  private val _rideServices: Flow<List<RideService>> = combine(fareInfo, customFareFlow, faresFromFleet, midanix.ridemeter.profile.ProfileRepository.getInstance(application).user, fleetRepository.fleet) { services, customFares, fleetFares, profile, fleet ->
    val filteredServices = services.toMutableList()
    // isMeterProEnabled is read only when combine runs, so a change there applies on the next
    // upstream emission; without it only the first custom fare is kept.
    val finalCustomFares = (if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) customFares else customFares.take(1)).filter { fare ->
      // If we are logged in via Supabase, only show private custom fares
      // or fleet fares that belong to the currently logged-in user.
      // Without an active Supabase session, all fares are shown.
      if (supabaseRepository.isLoggedIn()) {
        if (profile != null) {
          // Example: with profile id 7, a fleet fare with profileId 7 is kept, one with profileId
          // 9 is dropped, and non-fleet fares are always kept.
          !fare.isFromFleet || fare.profileId == profile.id
        } else {
          // With a session but no profile yet, only fleet fares without a profileId survive.
          !fare.isFromFleet || fare.profileId == null
        }
      } else {
        true
      }
    }

    if (fleet != null) {
      // A missing membership gives a null role, which is not in the list, so isAdmin is false.
      val isAdmin = fleet.fleet_membership.firstOrNull { it.profile_id == profile?.id }?.role in listOf(ApiService.FleetMembershipRole.OWNER, ApiService.FleetMembershipRole.ADMIN)
      // The fleet entry is editable only for owners and admins.
      val fare = RideService(serviceName = fleet.name ?: application.getString(R.string.fleet), name = fleet.name ?: application.getString(R.string.fleet), isCustom = isAdmin)
      fare.options = fleetFares.toMutableList()
      filteredServices += fare
    }

    // A fleet user can see both the fleet entry and this custom entry.
    if (fleet == null || fleet.allow_fleet_custom_fares) {
      val fare = RideService(serviceName = application.getString(R.string.ride), name = application.getString(R.string.custom), isCustom = true)
      fare.options = finalCustomFares.toMutableList()
      filteredServices += fare
    }
    filteredServices
  }

  /**
   * Upstream collection stops when the last subscriber leaves, but the last list stays in value.
   */
  val rideServices = _rideServices.stateIn(scope = MainScope(), started = SharingStarted.WhileSubscribed(), initialValue = emptyList())

  /**
   * Only a successful response replaces the cache and sets lastCacheTime; the response is returned
   * either way.
   */
  suspend fun fetchFareInfo(location: Location): Response<ApiService.CityInfoResponse> {
    val response = ApiService.getInstance().getInfo(location.latitude, location.longitude)
    if (response.isSuccessful) {
      // Throws IllegalStateException if a successful response has no body.
      val cityInfo = checkNotNull(response.body())
      val uberService = cityInfo.uber
      val lyftService = cityInfo.lyft
      SqliteUtils.getInstance().run {
        // The table is emptied before the inserts, so the database flow may emit an empty list in
        // between.
        deleteRideServices()
        uberService?.let {
          // getCurrentlySelectedService matches this name against the saved
          // selectedRideServiceName.
          it.serviceName = "Uber"
          insertRideService(it)
        }
        lyftService?.let {
          it.serviceName = "Lyft"
          insertRideService(it)
        }
      }
      // elapsedRealtime keeps counting during sleep and ignores wall-clock changes.
      lastCacheTime = SystemClock.elapsedRealtime()

    }

    return response
  }

  suspend fun calculateUpFrontFare(originLocation: Location, originPlaceId: String?, destinationPlaceId: String, fare: Fare): Response<ApiService.UploadTripResponse> {
    val pickupLatLng = ApiService.LatLng(originLocation.latitude, originLocation.longitude)
    val dropLatLng = pickupLatLng // Only the pickup coordinates are known here.
    val request: ApiService.CalculateUpFrontRequest = ApiService.CalculateUpFrontRequest(pickupLatLng, originPlaceId, dropLatLng, destinationPlaceId, fare)
    val response = ApiService.getInstance().calculateUpFrontFare(request)
    if (response.isSuccessful) {
      // The returned trip is stored only on success.
      SqliteUtils.getInstance().insertTrip(checkNotNull(response.body()).trip)
    }
    return response
  }

  fun isDataStale(): Boolean {
    // Example: cached at 1,000 ms, the data is stale from 86,401,000 ms on.
    return (lastCacheTime == null || SystemClock.elapsedRealtime() - lastCacheTime!! >= TimeUnit.DAYS.toMillis(1))
  }

  /**
   * Returns null when the list is empty, and sets selectedFareIndex on the shared object held in
   * rideServices.
   */
  suspend fun getCurrentlySelectedService(): RideService? {
    val services = rideServices.value
    val preferences = dataStoreRepository.userPreferencesFlow.first()
    val selectedFareIndex = preferences.selectedFareIndex ?: 0
    val selectedService = (services.firstOrNull { it.serviceName == preferences.selectedRideServiceName }
      ?: services.firstOrNull())
      ?.also { service ->
        // Fall back to the first fare when the saved index is out of range.
        val fareIndex = selectedFareIndex
        // Example: saved index 3 with two options gives 0, and a null saved index also gives 0.
        if (fareIndex >= 0 && fareIndex < service.options.size) {
          service.selectedFareIndex = fareIndex
        } else {
          service.selectedFareIndex = 0
        }
      }

    return selectedService
  }

  companion object {
    private var startRideRepository: StartRideRepository? = null
    /**
     * The first call's application is kept, and later calls ignore their argument.
     */
    fun getInstance(application: Application): StartRideRepository {
      if (startRideRepository == null) {
        startRideRepository = StartRideRepository(application, DataStoreRepository.getInstance(application))
      }
      return checkNotNull(startRideRepository)
    }
  }
}
