/*
 * Backs a dispatch history screen by exposing the fleet repository's trip list as paging data, a
 * loading flag and one-shot UI effects. maybeLoadMore runs once at construction and again whenever
 * the screen calls it. It fetches a further page, or a refresh, from the fleet repository and
 * holds isLoading true while it runs. Failures go to Crashlytics and come back as a toast effect.
 * Clicks either pass outgoing dispatches to the fleet repository or emit a navigation effect.
 */
package midanix.ridemeter.fleet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.models.Profile
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class DispatchHistoryViewModel(
    application: Application,
    private val fleetRepository: FleetRepository,
    profileRepository: ProfileRepository,
    private val dispatchRepository: DispatchRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
) : AndroidViewModel(application) {

    sealed class ViewEffects {
        class ShowNetworkToast(val toastText: String) : ViewEffects()
        class NavigateToDispatchDetailScreen(val dispatch: ApiService.DispatchResponseBody) : ViewEffects()
        object GoBack : ViewEffects()
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * A default Channel has no buffer, so each send suspends until a collector takes the effect,
     * and each effect reaches only one collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    /**
     * Each emitted list is wrapped as fixed PagingData, so further pages arrive only through
     * maybeLoadMore updating the repository's list, not through the paging library.
     */
    val dispatchHistory: Flow<PagingData<ApiService.DispatchResponseBody>> = fleetRepository.dispatchHistory.map { PagingData.from(it) }
    val currentUser: StateFlow<Profile?> = profileRepository.user

    init {
        maybeLoadMore()
    }

    fun maybeLoadMore(shouldRefresh: Boolean = false) {
        val loggedIn = supabaseRepository.isLoggedIn()
        // No load starts while signed out, so the flag is set back to false here.
        if (!loggedIn) {
            _isLoading.value = false
        }
        // Starts a load only when signed in, no load is already running and either a refresh is
        // requested or the repository reports more trips.
        if (loggedIn && !isLoading.value && (shouldRefresh || fleetRepository.hasMoreTrips)) {
            // A thrown error is caught below, so the exception handler sees only what escapes the
            // try block.
            viewModelScope.launch(ApiService.coroutineExceptionHandler) {
                try {
                    _isLoading.value = true
                    if (shouldRefresh) {
                        fleetRepository.getDispatchHistory(true)
                    } else {
                        fleetRepository.getDispatchHistory()
                    }
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    sendNetworkErrorToast()
                } finally {
                    // Runs after success, failure or cancellation, so a later call is never
                    // blocked by a stale true flag.
                    _isLoading.value = false
                }
            }
        }
    }

    private suspend fun sendNetworkErrorToast() {
        _viewEffects.send(ViewEffects.ShowNetworkToast((getApplication() as MeterApplication).getString(R.string.network_error)))
    }

    fun onBackPressed() {
        // Sending is done in a coroutine because send suspends until the screen collects the
        // effect.
        viewModelScope.launch { _viewEffects.send(ViewEffects.GoBack) }
    }

    fun onDispatchClicked(dispatch: ApiService.DispatchResponseBody, isOutGoingDispatch: Boolean) {
        // Outgoing dispatches are handed to the repository and emit no effect, while incoming ones
        // open the detail screen.
        if (isOutGoingDispatch) fleetRepository.onOutboundDispatch(dispatch)
        else viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToDispatchDetailScreen(dispatch))
        }
    }

    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns this view model whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DispatchHistoryViewModel(
                application,
                FleetRepository.getInstance(application),
                ProfileRepository.getInstance(application),
                DispatchRepository.getInstance(application),
                SupabaseRealtimeRepository.getInstance(),
            ) as T
        }
    }
}
