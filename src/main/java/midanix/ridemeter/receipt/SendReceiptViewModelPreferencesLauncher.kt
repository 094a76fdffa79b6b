/*
 * Subscribes the view model to the user preferences flow, so every emitted snapshot refreshes its
 * minimum-fare flag.
 */
package midanix.ridemeter.receipt

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.preferences.DataStoreRepository

class SendReceiptViewModelPreferencesLauncher internal constructor(
    private val application: Application,
    private val viewModel: SendReceiptViewModel,
) {

    fun run() {
        val sharedPrefs = DataStoreRepository.getInstance(application)
        // launchIn ties collection to viewModelScope, so it ends when the view model is cleared.
        sharedPrefs.userPreferencesFlow.onEach { value ->
            SendReceiptViewModelMinimumFareCollector(viewModel).run(value)
        }.launchIn(viewModel.viewModelScope)
    }
}
