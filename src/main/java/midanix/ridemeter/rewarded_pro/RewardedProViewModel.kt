/*
 * Drives the rewarded-pro screen. On creation it asks the repository to set the day-reset
 * timestamp if needed. It exposes the preferences flow and a loading flag as state, and sends
 * one-shot UI commands such as going back or showing the ad through a channel. Each public method
 * launches in viewModelScope, so pending work is cancelled when the ViewModel is cleared.
 */
package midanix.ridemeter.rewarded_pro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.profile.ProfileRepository

class RewardedProViewModel(
    application: Application,
    private val rewardedProRepository: RewardedProRepository,
    profileRepository: ProfileRepository
) : AndroidViewModel(application) {

    sealed class ViewEffects {
        class ShowNetworkToast(val toastText: String) : ViewEffects()

        object ShowRewardedAd : ViewEffects()
        object GoBack : ViewEffects()
    }

    init {
        viewModelScope.launch {
            rewardedProRepository.maybeSetRewardedProDayResetTimestampMillis()
        }
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val userPreferencesFlow: Flow<UserPreferences> = rewardedProRepository.userPreferencesFlow

    /**
     * An unbuffered Channel read through receiveAsFlow hands each effect to a single collector
     * once, and send suspends until the screen collects it, so effects are not replayed to a new
     * collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    fun onBackPressed() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.GoBack)
        }
    }

    fun showRewardedAd() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.ShowRewardedAd)
        }
    }

    fun incrementRewardedProCount() {
        viewModelScope.launch {
            rewardedProRepository.incrementRewardedProCount()
        }
    }

    fun setLoading(isLoading: Boolean) {
        viewModelScope.launch {
            _isLoading.value = isLoading
        }
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(
        private val application: Application,
        private val rewardedProRepository: RewardedProRepository
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a RewardedProViewModel, fetching the
         * ProfileRepository itself, so the cast holds only when this factory is asked for that
         * class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RewardedProViewModel(application, rewardedProRepository, ProfileRepository.getInstance(application)) as T
        }
    }
}
