/*
 * Holds two developer override flags as in-memory state flows behind one lazily created instance,
 * so every getInstance caller shares them. Setters replace a value, which observers of the
 * read-only flows then receive. Both start false.
 */
package midanix.ridemeter.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeveloperOptionsRepository private constructor() {

    // Override for showing fleet financial onboarding dialog
    private val _showFleetFinancialOnboardingDialogOverride = MutableStateFlow(false)
    val showFleetFinancialOnboardingDialogOverride: StateFlow<Boolean> = _showFleetFinancialOnboardingDialogOverride.asStateFlow()

    // Override for showing fleet subscription warning dialog
    private val _showFleetSubscriptionWarningDialogOverride = MutableStateFlow(false)
    val showFleetSubscriptionWarningDialogOverride: StateFlow<Boolean> = _showFleetSubscriptionWarningDialogOverride.asStateFlow()

    fun setShowFleetFinancialOnboardingDialogOverride(value: Boolean) {
        _showFleetFinancialOnboardingDialogOverride.value = value
    }

    fun setShowFleetSubscriptionWarningDialogOverride(value: Boolean) {
        _showFleetSubscriptionWarningDialogOverride.value = value
    }

    companion object {
        @Volatile
        private var INSTANCE: DeveloperOptionsRepository? = null

        fun getInstance(): DeveloperOptionsRepository {
            // The volatile field lets this unlocked path see a published instance. The second
            // check inside the lock stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DeveloperOptionsRepository().also { INSTANCE = it }
            }
        }
    }
}
