/*
 * Builds the list of ride services offered when a ride starts. It merges three database-backed
 * flows (fetched fare configs, the user's custom fares and fleet fares), filters them by fleet
 * settings and subscription state, and shares the result as one eagerly started StateFlow.
 * fetchFareInfo refreshes the fetched configs from the API, replaces the stored rows and records a
 * timestamp that isFareInfoStale checks against a one-day window. getCurrentlySelectedService
 * matches the saved selection against the current list, falls back by name and then to the first
 * entry, clamps the fare index, and saves missing choices in the background. The single shared
 * instance must be created with initialize before getInstance is called.
 */
package midanix.ridemeter.repository

import android.app.Application
import android.os.SystemClock
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.FleetMembershipRole.ADMIN
import midanix.ridemeter.api.ApiService.FleetMembershipRole.OWNER
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.RideService
import midanix.ridemeter.sql.FaresDao
import midanix.ridemeter.sql.RideServiceDao
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

class StartRideRepository(
    private val application: Application,
    private val apiService: ApiService,
    private val dataStoreRepository: DataStoreRepository,
    private val profileRepository: ProfileRepository,
    private val fleetRepository: FleetRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val rideServiceDao: RideServiceDao,
    private val faresDao: FaresDao
) {
    /**
     * Set only after a successful fetchFareInfo and held only in memory, so a new instance reports
     * stale fare info until its first fetch.
     */
    private var lastFareInfoCacheTime: Long? = null

    private val fareInfoRideServices: Flow<List<RideService>> = combine(
        rideServiceDao.getRideServiceFlow(),
        fleetRepository.fleet
    ) { autoRideServices, fleet ->
        if (fleet != null && fleet.allow_fleet_custom_fares == false) {
            return@combine listOf<RideService>()
        } else {
            // Each service is copied with a new option list sorted case-insensitively; options
            // with a null displayName sort first.
            autoRideServices.map { rideService -> rideService.copy(options = rideService.options.sortedBy { it.displayName?.lowercase() }.toMutableList()) }
        }
    }

    /**
     * Emits at most one custom service. Without Meter Pro only the first stored fare is kept, so
     * three saved fares become one option.
     */
    private val customRideService: Flow<List<RideService>> = combine(
        faresDao.getFareFlow(),
        subscriptionRepository.isPremiumFleetEnabled,
        subscriptionRepository.isMeterProEnabled,
        fleetRepository.fleet
    ) { customFares, premiumFleetEnabled, isMeterProEnabled, fleet ->
        val filteredFares =
            if (!isMeterProEnabled) customFares.take(1) else customFares
        // Exclude fleet fares that belong to other drivers
        val freeFares = if (supabaseRepository.isLoggedIn) {
            // The user is read once per emission and not observed, so a change to the user alone
            // does not re-run this filter.
            val user = profileRepository.user.value
            val userId = user?.id
            // Keeps non-fleet fares, the user's own fleet fares and fleet fares with no owner.
            filteredFares.filter { fare -> !fare.isFromFleet || fare.profileId == userId || fare.profileId == null}
        } else {
            filteredFares
        }
        val rideService =
            RideService(
                serviceName = application.getString(R.string.taximeter),
                name = application.getString(R.string.custom),
                isCustom = true
            ).apply { options = freeFares.sortedBy { it.displayName?.lowercase() }.toMutableList() }

        // Unlike the fetched services, custom fares are hidden only when the premium fleet
        // subscription is also enabled.
        if (fleet != null && fleet.allow_fleet_custom_fares == false && premiumFleetEnabled) {
            listOf()
        } else {
            listOf(rideService)
        }
    }

    private val fleetRideService: Flow<List<RideService>> = combine(
        faresDao.getFleetFareFlow(),
        profileRepository.user,
        fleetRepository.fleet
    ) { fares, user, fleet ->
        val rideServices = mutableListOf<RideService>()
        if (fleet != null) {
            // If no membership matches the user's id, me is null and the user is treated as a
            // non-admin.
            val me = fleet.fleet_membership.find { it.profile_id == user?.id }
            val isAdmin = me?.role == OWNER || me?.role == ADMIN
            // isCustom is true only for owners and admins.
            val rideService =
                RideService(
                    serviceName = fleet.name ?: application.getString(R.string.fleet),
                    name = fleet.name ?: application.getString(R.string.fleet),
                    isCustom = isAdmin,
                ).apply { options = fares.sortedBy { it.displayName?.lowercase() }.toMutableList() }
            rideServices += rideService
        }
        rideServices
    }

    /**
     * The combined list keeps a fixed order: fetched services, then the custom service, then the
     * fleet service. For example: Uber, Lyft, Custom, then the fleet name. Because sharing starts
     * eagerly in MainScope, collection begins when the instance is constructed.
     */
    val rideServices: Flow<List<RideService>> =
        combine(
            fareInfoRideServices,
            customRideService,
            fleetRideService
        ) { auto, custom, fleet ->
            auto + custom + fleet
        }.stateIn(
            scope = MainScope(),
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    fun isFareInfoStale(): Boolean {
        lastFareInfoCacheTime ?: return true
        val currentTime = SystemClock.elapsedRealtime()
        // elapsedRealtime counts from boot and ignores wall-clock changes; the fare info counts as
        // stale once 86,400,000 ms have passed since the last fetch.
        return currentTime - lastFareInfoCacheTime!! >= TimeUnit.DAYS.toMillis(1)
    }

    /**
     * A null location sends null coordinates to getInfo.
     */
    suspend fun fetchFareInfo(location: Location?): Response<ApiService.CityInfoResponse> {
        val response = apiService.getInfo(location?.lat, location?.lon)
        if (response.isSuccessful) {
            val cityData = response.body()!!
            val uberConfig = cityData.uber
            val lyftConfig = cityData.lyft

            // Stored rows are cleared first, so a city without a Lyft config drops the old one. A
            // failed response leaves both the rows and the cache time untouched.
            rideServiceDao.deleteAllRideServices()
            // Insert the Uber fare config into the database
            if (uberConfig != null) {
                // serviceName is the key that getCurrentlySelectedService matches on, so it is set
                // before the insert.
                uberConfig.serviceName = "Uber"
                rideServiceDao.insertRideService(uberConfig)
            }

            // Insert the Lyft fare config into the database
            if (lyftConfig != null) {
                lyftConfig.serviceName = "Lyft"
                rideServiceDao.insertRideService(lyftConfig)
            }

            // Update the lastFareInfoCacheTime
            lastFareInfoCacheTime = SystemClock.elapsedRealtime()
        }
        return response
    }

    suspend fun getCurrentlySelectedService(): RideService? {
        // first() on a StateFlow returns its current value, which is the initial empty list until
        // the sources emit; in that case the function returns null.
        val rideServices = rideServices.first()
        val userPreferences = dataStoreRepository.getUserPreferencesFlow().first()

        val selectedFareIndex = userPreferences.selectedFareIndex ?: 0
        val savedSelectedService = userPreferences.selectedRideService

        var selectedService: RideService? = null

        if (savedSelectedService != null) {
            // Matching by serviceName returns the live object from the current list, not the saved
            // copy.
            selectedService = rideServices.firstOrNull { it.serviceName == savedSelectedService.serviceName }
            selectedService?.selectedFareIndex = savedSelectedService.selectedFareIndex
        }

        // Falls back to the saved service name, then to the first service in the list.
        if (selectedService == null) {
            selectedService =
                rideServices.firstOrNull { it.serviceName == userPreferences.selectedRideServiceName }
                    ?: rideServices.firstOrNull()

            if (selectedService != null) {
                // Save the selected service
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        dataStoreRepository.setSelectedRideService(selectedService)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w("StartRideRepository", "Failed to auto-save ride service", e)
                    }
                }
            }
        }

        if (selectedService != null) {
            // The index comes from the preference's selectedFareIndex and replaces the one copied
            // at the earlier step. An out-of-range value becomes 0, so index 3 with two options
            // gives 0.
            selectedService.selectedFareIndex = if (selectedFareIndex in selectedService.options.indices) {
                selectedFareIndex
            } else {
                0
            }

            // With no options, getOrNull returns null and no fare is saved.
            val selectedFare = selectedService.options.getOrNull(selectedService.selectedFareIndex)
            
            // Only save if there's no existing fare saved, to avoid resetting user selection
            if (userPreferences.selectedFare == null && selectedFare != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        dataStoreRepository.setSelectedFare(selectedFare)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w("StartRideRepository", "Failed to auto-save fare", e)
                    }
                }
            }
        }

        return selectedService
    }

    companion object {
        @Volatile
        private var instance: StartRideRepository? = null

        fun initialize(application: Application) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = StartRideRepository(
                            application = application,
                            apiService = ApiService.getInstance(),
                            dataStoreRepository = DataStoreRepository.getInstance(),
                            profileRepository = ProfileRepository.getInstance(),
                            fleetRepository = FleetRepository.getInstance(),
                            subscriptionRepository = SubscriptionRepository.getInstance(),
                            supabaseRepository = SupabaseRealtimeRepository.getInstance(),
                            rideServiceDao = SqliteUtils.getInstance().database.rideServicesDao(),
                            faresDao = SqliteUtils.getInstance().database.faresDao()
                        )
                    }
                }
            }
        }

        fun getInstance(): StartRideRepository {
            // Throws if initialize has not run yet.
            return instance ?: throw IllegalStateException("StartRideRepository must be initialized before use")
        }
    }
}
