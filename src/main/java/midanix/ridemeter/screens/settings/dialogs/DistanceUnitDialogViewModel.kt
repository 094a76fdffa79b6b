/*
 * Gives the distance-unit dialog the stored unit and saves a new choice as a metric flag in
 * DataStore. The save happens only when the Pro subscription flag is set. The factory builds the
 * view model with both repositories.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import midanix.ridemeter.common.settingdialog.BaseSettingDialogViewModel
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository

/**
 * currentDistanceUnit maps null preferences or a false isMetricSystem to MILES. It keeps the
 * upstream alive for 5000 ms after the last collector leaves, so a quick recomposition does not
 * reload it.
 */
class DistanceUnitDialogViewModel(
    private val dataStoreRepository: DataStoreRepository,
    private val subscriptionRepository: SubscriptionRepository
) : BaseSettingDialogViewModel<DistanceUnit>() {

    // Expose the current distance unit
    val currentDistanceUnit: StateFlow<DistanceUnit> = dataStoreRepository.userPreferencesFlow
        .map { prefs ->
            if (prefs?.isMetricSystem == true) DistanceUnit.KILOMETERS else DistanceUnit.MILES
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            DistanceUnit.MILES
        )

    // Define available distance units
    val availableDistanceUnits = listOf(
        DistanceUnit.KILOMETERS,
        DistanceUnit.MILES
    )

    override suspend fun saveSetting(value: DistanceUnit) {
        // Only Pro users may change the unit; otherwise nothing is stored
        if (!subscriptionRepository.isMeterProEnabled.value) {
            // For non-Pro users the choice is dropped here, and the stored unit is unchanged.
            return
        }

        // Only a boolean is stored. KILOMETERS or MILES is rebuilt from it by the mapping in
        // currentDistanceUnit.
        dataStoreRepository.setIsMetricSystem(value.isMetric())
    }

    class Factory(
        private val dataStoreRepository: DataStoreRepository, private val subscriptionRepository: SubscriptionRepository
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and this view model is built on
         * every call.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DistanceUnitDialogViewModel(dataStoreRepository, subscriptionRepository) as T
        }
    }
}
