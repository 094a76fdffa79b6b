/*
 * Creates one embedded Stripe component manager per view model and publishes it through a
 * StateFlow so observers see null until it is ready. initializeManager starts a coroutine that
 * reads the saved environment, picks the matching publishable key and stores the new manager. Each
 * time the manager asks for a client secret, the request goes to the profile repository's
 * account-session call.
 */
package midanix.ridemeter

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.stripe.android.connect.EmbeddedComponentManager
import com.stripe.android.connect.FetchClientSecret

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ProfileRepository

class StripeOnboardingViewModel(application: Application) : AndroidViewModel(application) {

    val profileRepository = ProfileRepository.getInstance()

    private val _manager = MutableStateFlow<EmbeddedComponentManager?>(null)
    val manager: StateFlow<EmbeddedComponentManager?> = _manager

    private var initJob: Job? = null

    fun initializeManager() {
        // Returns early once a manager exists or is being built, so later calls keep the same
        // instance and its session fetcher.
        if (_manager.value != null || initJob?.isActive == true) return // Already initialized

        initJob = viewModelScope.launch {
            // Only the first emitted preferences value is read, so switching environments later
            // does not rebuild a manager that already exists.
            val isProd = DataStoreRepository.getInstance().userPreferencesFlow.first().selectedEnvironment == Environment.PRODUCTION
            val publishableKey = if (isProd) {
                "STRIPE_LIVE_PUBLISHABLE_KEY_PLACEHOLDER"
            } else {
                "STRIPE_TEST_PUBLISHABLE_KEY_PLACEHOLDER"
            }

            // With an empty key the coroutine ends and manager stays null; since the job is then
            // no longer active, a later call tries again.
            if (publishableKey.isEmpty()) {
                return@launch
            }
            _manager.value = EmbeddedComponentManager(
                publishableKey = publishableKey,
                fetchClientSecret = FetchClientSecret {
                    profileRepository.createStripeAccountSession()
                }
            )
        }
    }
}
