package midanix.ridemeter.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import midanix.ridemeter.api.ApiService

/**
 * Repository responsible for managing ride usage data
 */
class RideUsageRepository(
  private val apiService: ApiService,
) {
  /**
   * Null until the first successful fetch.
   */
  private val _rideUsage = MutableStateFlow<ApiService.RideUsageResponse?>(null)
  val rideUsage: StateFlow<ApiService.RideUsageResponse?> = _rideUsage.asStateFlow()

  /**
   * Fetches ride usage data from the API for the given user ID
   */
  suspend fun fetchRideUsage(userId: String) {
    val response = apiService.getRideUsage(userId)
    // A failed response keeps the last value; a successful one without a body resets it to null.
    if (response.isSuccessful) {
      _rideUsage.value = response.body()
    }
  }

  companion object {
    @Volatile
    private var INSTANCE: RideUsageRepository? = null

    fun getInstance(): RideUsageRepository = INSTANCE ?: synchronized(this) {
      INSTANCE ?: RideUsageRepository(ApiService.getInstance()).also { INSTANCE = it }
    }
  }
}
