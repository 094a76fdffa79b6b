/*
 * Keeps the view model's minimum-fare flag in step with stored user preferences: every preferences
 * emission sets the flag, with a missing key treated as disabled, for as long as viewModelScope
 * lives.
 */
package midanix.ridemeter.riding

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.preferences.DataStoreRepository

internal fun RidingViewModel.startMinimumFareSync(application: Application) {
    viewModelScope.launch {
        DataStoreRepository.getInstance(application)
            .userPreferencesFlow
            .onEach {
                setMinimumFareEnabled(it.minimumFareKey ?: false)
            }
            .launchIn(viewModelScope)
    }
}
