/*
 * Holds dispatch state for the app as one shared instance, built from the API service, the
 * dispatch DAO and the profile DAO. Server responses are written into the local dispatch table,
 * and StateFlows expose the outbound dispatch, the pending incoming dispatch with its dialog
 * visibility, the active ride and a paged history list. A background collector started at
 * construction pushes every dirty stored dispatch to the server and clears its dirty flag on
 * success. An incoming dispatch moves from setIncomingDispatch to acceptIncomingDispatch, where it
 * becomes the active ride, or to clearIncomingDispatch. History pages must be fetched one after
 * another, since each call reads the cursor the previous call left behind.
 */
package midanix.ridemeter.repository

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.Profile
import midanix.ridemeter.sql.DispatchDao
import midanix.ridemeter.sql.ProfileDao
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

class DispatchRepository(
        private val apiService: ApiService,
        private val dispatchDao: DispatchDao,
        private val profileDao: ProfileDao
) {

  /**
   * Set by onOutboundDispatch and cleared by closeDispatch; outboundDispatchJob is the collector
   * following the stored row, and each new start cancels the previous one, so at most one runs.
   */
  private val _outboundDispatch = MutableStateFlow<Dispatch?>(null)
  val outboundDispatch: StateFlow<Dispatch?> = _outboundDispatch.asStateFlow()
  private var outboundDispatchJob: Job? = null

  private val _incomingDispatch = MutableStateFlow<Dispatch?>(null)
  val incomingDispatch: StateFlow<Dispatch?> = _incomingDispatch.asStateFlow()

  // State to control the visibility of the incoming dispatch dialog
  private val _isIncomingDispatchDialogVisible = MutableStateFlow(false)
  val isIncomingDispatchDialogVisible: StateFlow<Boolean> = _isIncomingDispatchDialogVisible.asStateFlow()
  /**
   * Written on acceptance, by setActiveDispatchRide and at construction; its read-only view is
   * private, so no caller outside this class can observe it.
   */
  private val _activeDispatchRide = MutableStateFlow<Dispatch?>(null)
  private val activeDispatchRide: StateFlow<Dispatch?> = _activeDispatchRide.asStateFlow()

  // State for the list of past dispatches in the history display
  private val _dispatchHistory = MutableStateFlow<List<ApiService.DispatchResponseBody>>(emptyList())
  val dispatchHistory: StateFlow<List<ApiService.DispatchResponseBody>> = _dispatchHistory.asStateFlow()

  /**
   * Cursor from the last successful page, where null asks the server for the first page;
   * hasMoreDispatchHistory copies the server's hasMore flag and can only be written here.
   */
  private var dispatchHistoryCursor: String? = null
  var hasMoreDispatchHistory: Boolean = true
    private set

  init {
    // Each emission of the dirty list is walked in order; a failed status or an exception for one
    // dispatch is logged and the loop goes on, leaving that row dirty until the DAO flow emits it
    // again.
    dispatchDao.getAllDirtyItems().onEach { dirtyDispatches ->
      dirtyDispatches.forEach { dispatch ->
        try {
          val response = apiService.mutateDispatch(ApiService.PostDispatchRequest(dispatch))
          if (response.isSuccessful) {
            // The dirty flag is cleared before the returned profiles are stored; a successful
            // response with a null body still clears it.
            updateItem(dispatch.copy(is_dirty = false))
            response.body()?.let { body ->
              profileDao.insert(body.target_user)
              profileDao.insert(body.dispatcher_user)
            }
          } else {
            SentryLogcatAdapter.w(TAG, "Failed to sync dispatch ${dispatch.id}: ${response.code()} ${response.message()}")
          }
        } catch (e: Exception) {
          SentryLogcatAdapter.e(TAG, "Error syncing dispatch ${dispatch.id}", e)
        }
      }
    }.launchIn(CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler))
    // Runs at construction, so the active ride starts as the fixed sample dispatch rather than
    // null.
    setTestActiveDispatch()
  }

  fun closeDispatch() {
    // Cancelling the follower first stops a late emission of the stored row from writing the
    // outbound value back after it is cleared.
    outboundDispatchJob?.cancel()
    outboundDispatchJob = null
    _outboundDispatch.value = null
  }

  // Call this when a new dispatch is received from the server
  fun setIncomingDispatch(dispatch: Dispatch?) {
    _incomingDispatch.value = dispatch
    // A null argument clears the pending dispatch but leaves the dialog visibility as it was.
    if (dispatch != null) {
      _isIncomingDispatchDialogVisible.value = true
    }
  }

  // Call this when the incoming dispatch is accepted
  fun acceptIncomingDispatch(): Dispatch? {
    // With nothing pending this returns null and changes no state; otherwise the dispatch moves to
    // the active ride and the dialog closes.
    val dispatch = _incomingDispatch.value
    if (dispatch != null) {
      _activeDispatchRide.value = dispatch
      _incomingDispatch.value = null
      _isIncomingDispatchDialogVisible.value = false
    }
    return dispatch
  }

  // Call this when the incoming dispatch dialog is closed without accepting
  fun clearIncomingDispatch() {
    _incomingDispatch.value = null
    _isIncomingDispatchDialogVisible.value = false
  }

  // Call this to explicitly show the dialog (e.g. from a button)
  fun showIncomingDispatchDialog() {
    // This path opens the dialog only while a dispatch is pending.
    if (_incomingDispatch.value != null) {
      _isIncomingDispatchDialogVisible.value = true
    }
  }

  // Call this to hide the dialog without clearing the dispatch (e.g. from a close button)
  fun hideIncomingDispatchDialog() {
    _isIncomingDispatchDialogVisible.value = false
  }
  fun onOutboundDispatch(dispatchResponseBody: ApiService.DispatchResponseBody) {
    _outboundDispatch.value = dispatchResponseBody.dispatch
    // Shows the server copy at once, then follows the stored row so that later local changes reach
    // observers while it is still the outbound dispatch (not after a dismissal or a newer dispatch).
    // If that row's flow emits null, the outbound dispatch is cleared.
    outboundDispatchJob?.cancel()
    dispatchResponseBody.dispatch.let {
      outboundDispatchJob = getItemById(it.id).onEach { item ->
        _outboundDispatch.update { current -> if (current?.id == it.id) item else current }
      }.launchIn(CoroutineScope(Dispatchers.IO))
    }
  }

  /**
   * On success the page replaces the list when shouldClearHistoryAfterLoad is true, otherwise it
   * is appended: with 10 loaded, a page of 10 gives 20 when false and 10 when true. The cursor is
   * not reset by that flag, so a reload from the first page also needs resetHistoryPaginationData.
   * A failed status leaves the list and cursor unchanged, and a successful response with a null
   * body throws.
   */
  suspend fun getDispatchHistory(
    shouldClearHistoryAfterLoad: Boolean = false
  ): Response<ApiService.GetDispatchesResponse> {

    val request = ApiService.GetDispatchPageRequest(
      cursor = dispatchHistoryCursor,
      pageSize = 10
    )
    val response = apiService.getDispatchHistory(request)

    if (response.isSuccessful) {
      val responseBody = checkNotNull(response.body())

      if (shouldClearHistoryAfterLoad) {
        _dispatchHistory.value = responseBody.dispatches
      } else {
        _dispatchHistory.value = _dispatchHistory.value + responseBody.dispatches
      }

      // Every dispatch in the page is also written to the local table.
      responseBody.dispatches.forEach {
        val dispatch = it.dispatch
        insertItem(dispatch)
      }

      dispatchHistoryCursor = responseBody.cursor
      hasMoreDispatchHistory = responseBody.hasMore
    }
    return response
  }

  fun resetHistoryPaginationData() {
    dispatchHistoryCursor = null
    hasMoreDispatchHistory = true
  }

  /**
   * Asks the server to mark the dispatch viewed and, on success, stores both returned profiles and
   * the returned dispatch. A successful response with a null body is logged and returned unstored.
   * Exceptions are logged and rethrown, unlike getDispatch, which returns null.
   */
  suspend fun fetchDispatch(dispatch: Dispatch): Response<ApiService.DispatchResponseBody> {
    try {
      val mark = ApiService.MarkDispatchViewed(dispatch.id, dispatch)
      val response = apiService.markDispatchAsViewed(mark)
      if (response.isSuccessful) {
        val dispatchFromServer: ApiService.DispatchResponseBody = response.body() ?: run {
          SentryLogcatAdapter.w(TAG, "Successful response but null body for dispatch ${dispatch.id}")
          return response
        }
        profileDao.update(dispatchFromServer.dispatcher_user)
        profileDao.update(dispatchFromServer.target_user)
        insertItem(dispatchFromServer.dispatch)
      } else {
        SentryLogcatAdapter.w(TAG, "Failed to fetch dispatch ${dispatch.id}: ${response.code()} ${response.message()}")
      }
      return response
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "Error fetching dispatch ${dispatch.id}", e)
      throw e // Re-throw the exception after logging
    }
  }

  /**
   * Gives null for an error status, a null body or any exception; only a successful body is stored
   * and returned.
   */
  suspend fun getDispatch(dispatchId: String): Dispatch? {
    try {
      val response = apiService.getDispatch(dispatchId)
      if (response.isSuccessful) {
        val dispatchFromServer = response.body() ?: run {
          SentryLogcatAdapter.w(TAG, "Successful response but null body for dispatch $dispatchId")
          return null
        }
        val dispatch = dispatchFromServer.dispatch
        insertItem(dispatch)

        return dispatch
      } else {
        SentryLogcatAdapter.w(TAG, "Failed to get dispatch $dispatchId: ${response.code()} ${response.message()}")
      }
      return null
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "Error getting dispatch $dispatchId", e)
      return null
    }
  }

  /**
   * Sends the location, the user's id and the target location; an error status is returned to the
   * caller without touching local or outbound state.
   */
  suspend fun dispatchUserToLocation(dispatchLocation: DispatchLocation, user: Profile, targetDriverLocation: Location): Response<ApiService.DispatchResponseBody> {
    val params = ApiService.DispatchRequestParams(dispatchLocation, user.id, targetDriverLocation)
    val data = ApiService.DispatchRequestBody(params)

    val response = apiService.dispatchDriver(data)
    if (response.isSuccessful) {
      // Throws if a successful response has no body. The server copy is stored first, so the
      // stored row that onOutboundDispatch follows exists from the start.
      val body = checkNotNull(response.body())
      insertItem(body.dispatch)
      onOutboundDispatch(body)
    }
    return response
  }

  /**
   * Returns the server response as is, without storing anything or changing the incoming or active
   * dispatch state.
   */
  suspend fun acceptDispatch(dispatchId: String): Response<ApiService.DispatchResponseBody> {
    val body = ApiService.AcceptDispatchRequestBody(dispatchId)
    return apiService.acceptDispatch(body)
  }

  /**
   * Passes the DAO query keyed by the given user id straight through.
   */
  fun getIncomingUnseenDispatches(currentUserId: String): Flow<List<Dispatch>> {
    return dispatchDao.getDispatchesThatMatchTargetUser(currentUserId)
  }

  suspend fun insertItem(item: Dispatch) {
    dispatchDao.insert(item)
  }

  suspend fun updateItem(item: Dispatch) {
    dispatchDao.update(item)
  }

  suspend fun clearAllData() {
    dispatchDao.deleteAllDispatches()
  }

  /**
   * The flow onOutboundDispatch collects to follow the outbound row.
   */
  fun getItemById(itemId: String): Flow<Dispatch?> = dispatchDao.getItemById(itemId)

  fun setActiveDispatchRide(dispatch: Dispatch?) {
    _activeDispatchRide.value = dispatch
  }

  fun setTestActiveDispatch() {
    // Fixed sample dispatch whose expiration is 600000 ms after the moment it is built.
    val testDispatch = Dispatch(
        id = "test-active-dispatch-456",
        dispatch_location = DispatchLocation(
            address = "456 Test Avenue, Test City, TC 67890",
            place_id = "test_place_id_456",
            name = "Test Active Pickup Location",
            dispatch_location = Location(lat = 37.7849, lon = -122.4094)
        ),
        dispatch_time_out_threshold_ms = 60000L,
        dispatcher_user_id = "test_dispatcher_789",
        expiration_time_stamp_ms = System.currentTimeMillis() + 600000, // 10 minutes from now
        has_target_viewed = true,
        target_user_id = "test_target_012",
        duration = "8m", // Example duration
        target_accepted_dispatch = true,
        dispatch_status = DispatchStatus.ACCEPTED_DISPATCH,
        dispatch_destination = DispatchLocation(
            address = "890 Final Destination Blvd, Test City, TC 98765",
            place_id = "test_dest_place_id_789",
            name = "Test Active Drop-off Location",
            dispatch_location = Location(lat = 37.7949, lon = -122.3994)
        ),
        destination_dispatch_duration = "20m", // Example duration
        is_dirty = false,
        notes_for_driver = "Test Active: Please use the side entrance."
    )
    _activeDispatchRide.value = testDispatch
  }

  companion object {
    private const val TAG = "DispatchRepository"
    /**
     * Double-checked locking: the volatile read skips the lock once built, and the second check
     * inside the lock makes concurrent first calls share one instance.
     */
    @Volatile
    private var INSTANCE: DispatchRepository? = null
    val instance: DispatchRepository
        /**
         * Delegates to getInstance; the JvmName gives Java callers a getter named instance.
         */
        @JvmName("instance") get() = getInstance()

    fun getInstance(): DispatchRepository {
      return INSTANCE ?: synchronized(this) {
        INSTANCE ?: DispatchRepository(
                ApiService.getInstance(),
                SqliteUtils.getInstance().database.dispatchDao(),
            SqliteUtils.getInstance().database.profileDao()
        ).also { INSTANCE = it }
      }
    }
  }
}
