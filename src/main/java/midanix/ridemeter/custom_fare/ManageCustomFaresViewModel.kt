/*
 * Backs a screen that lists, selects and deletes fares, drawing from either fleet fares or the
 * user's own custom fares, as chosen at construction. The fare list is combined with the user
 * profile and cut to one entry when Meter Pro is off. Long presses toggle a shared selection set;
 * deleting reads that set and clears it when done. Navigation and errors go to the screen as
 * one-shot events through a channel. A nested factory builds the view model from singleton
 * repositories.
 */
package midanix.ridemeter.custom_fare

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.models.Fare
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.SqliteUtils

/**
 * areFleetFares fixes both the local fare source and the flag passed to the remote delete for this
 * instance's lifetime.
 */
class ManageCustomFaresViewModel private constructor(
    application: Application,
    private val faresRepository: FareRepository,
    private val dataStoreRepository: DataStoreRepository,
    profileRepository: ProfileRepository,
    private val fleetRepository: FleetRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val areFleetFares: Boolean
) : AndroidViewModel(application) {

    sealed class ViewEffects {
        class ShowEditCustomFareScreen(val fare: Fare) : ViewEffects()
        data object AddCustomFareScreen : ViewEffects()
        data object NavigateToManageCustomFeesScreen : ViewEffects()
        data object NavigateToManageSubscriptionScreen : ViewEffects()
        data object ShowNetworkToast : ViewEffects()
    }

    /**
     * A default Channel is rendezvous, so each send suspends until the screen collects it; that is
     * why every send runs inside a coroutine.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    // Without Meter Pro only the first fare is shown
    private val fares = combine(
        if (areFleetFares) {
            // The source is picked once at construction and does not switch later.
            SqliteUtils.getInstance().faresFromFleet
        } else {
            SqliteUtils.getInstance().allCustomFaresFlow
        },
        profileRepository.user
    ) { list, _ ->
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            list.take(1)
        } else {
            list
        }
    }

    private val _isLoading = MutableStateFlow(false)
    private val isLoading = _isLoading.asStateFlow()

    /**
     * LinkedHashSet keeps the selected fares in the order they were pressed.
     */
    private val _selectedFares = MutableStateFlow<Set<Fare>>(LinkedHashSet())
    /**
     * Emits the visible list with the selection, so the screen can mark selected rows against what
     * it shows.
     */
    val selectedFares = combine(
        fares,
        _selectedFares
    ) { fares, selectedFares ->
        fares to selectedFares
    }
    val isSelectingFares = _selectedFares.map { it.isNotEmpty() }

    init {
        // Remote fares are fetched only for a signed-in user.
        if (supabaseRepository.isLoggedIn()) {
            fetchFares()
        }
    }

    private fun fetchFares() {
        viewModelScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
            // first() takes one snapshot of the preferences rather than following later changes.
            val hasUploadedFares = dataStoreRepository.userPreferencesFlow.first().hasUploadedFares
            faresRepository.getFares(hasUploadedFares)
        }
    }

    fun onFareSelected(selectedFare: Fare) {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowEditCustomFareScreen(selectedFare))
        }
    }

    fun deleteSelectedFares(context: Context) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent("deleted_selected_fares", null)
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
            // A signed-out user, or one whose fares were never uploaded, deletes locally only.
            // Otherwise the server delete runs first, and the local rows are removed only if it
            // succeeds. On failure a toast is shown and the local fares stay.
            if (!supabaseRepository.isLoggedIn()) {
                SqliteUtils.getInstance().deleteSelectedFares(_selectedFares.value.toSet())
            } else {
                val userPreferences = dataStoreRepository.userPreferencesFlow.first()
                if (!userPreferences.hasUploadedFares) {
                    SqliteUtils.getInstance().deleteSelectedFares(_selectedFares.value.toSet())
                } else {
                    _isLoading.value = true
                    // The selection is copied once, so the server and local deletes get the same
                    // fares.
                    val selectedFaresList = _selectedFares.value.toSet()
                    val response = faresRepository.deleteFares(selectedFaresList, areFleetFares)
                    if (!response.isSuccessful) {
                        _viewEffects.send(ViewEffects.ShowNetworkToast)
                    } else {
                        SqliteUtils.getInstance().deleteSelectedFares(selectedFaresList)
                    }
                    _isLoading.value = false
                }
            }
            // The selection is cleared in every branch, including after a failed server delete.
            _selectedFares.value = LinkedHashSet()
        }
    }

    fun onFareLongPressed(fare: Fare) {
        // Toggles membership in a new set, so the StateFlow sees a changed value. For example, {A}
        // with A pressed becomes {}, and then B pressed gives {B}.
        val set = _selectedFares.value.toMutableSet()
        if (set.contains(fare)) set.remove(fare) else set.add(fare)
        _selectedFares.value = set
    }

    fun onManageCustomFaresAddButtonClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToManageCustomFeesScreen)
        }
    }

    fun clearSelectedFares() {
        _selectedFares.value = LinkedHashSet()
    }

    /**
     * The manage-fees action uses the same navigation event as the add button.
     */
    fun onManageFeesClicked() = onManageCustomFaresAddButtonClicked()

    fun onUpgradeClicked(context: Context) {
        viewModelScope.launch { _viewEffects.send(ViewEffects.NavigateToManageSubscriptionScreen) }
    }

    fun onAddCustomFareClicked(context: Context) {
        viewModelScope.launch {
            // Without Meter Pro only one custom fare is allowed.
            val atLimit = fares.first().isNotEmpty() && !InAppPurchaseUtil.getInstance().isMeterProEnabled.value
            _viewEffects.send(if (atLimit) ViewEffects.NavigateToManageSubscriptionScreen else ViewEffects.AddCustomFareScreen)
        }
    }

    suspend fun getFleetId(): String? {
        // Returns null when no fleet has been emitted.
        return fleetRepository.fleet.first()?.fleet_id
    }

    class Factory(private val application: Application?, private val areFleetFares: Boolean) : ViewModelProvider.Factory {
        // The Compose screen's form: the Application comes from the creation extras.
        constructor(areFleetFares: Boolean) : this(null, areFleetFares)

        /**
         * An Application given to the constructor takes priority over the creation extras.
         * checkNotNull throws IllegalStateException if neither has one.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            create(modelClass, application ?: checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]))

        /**
         * This overload works only when the factory was built with an Application.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, checkNotNull(application))

        private fun <T : ViewModel> create(modelClass: Class<T>, application: Application): T {
            @Suppress("UNCHECKED_CAST")
            return ManageCustomFaresViewModel(
                application,
                FareRepository.getInstance(application),
                DataStoreRepository.getInstance(application),
                ProfileRepository.getInstance(application),
                FleetRepository.getInstance(application),
                SupabaseRealtimeRepository.getInstance(),
                areFleetFares
            ) as T
        }
    }
}
