/*
 * Shows an explanation of the global surge multiplier until the seen flag is stored, then opens
 * the fragment's surge dialog; once the flag is set, calls go straight to it.
 */
package midanix.ridemeter.navigation

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.preferences.DataStoreRepository

suspend fun showGlobalSurgeDialogIfNeeded(repository: DataStoreRepository, fragment: NavigationMeterFragment) {
    val userPreferences = repository.userPreferencesFlow.first()
    if (userPreferences.hasSeenGlobalSurgeDialog) {
        fragment.showSetSurgeDialog()
    } else {
        AlertDialog.Builder(fragment.activity)
            .setTitle(R.string.global_surge_multiplier)
            .setMessage(R.string.global_surge_multiplier_explanation)
            .setPositiveButton(R.string.ok) { _, _ -> { } }
            .setOnDismissListener {
                // The flag is written in the fragment's lifecycle scope, so showSetSurgeDialog
                // runs without waiting for the save to finish.
                fragment.lifecycleScope.launch {
                    repository.setHasSeenGlobalSurgeDialog(true)
                }
                fragment.showSetSurgeDialog()
            }
            .show()
    }
}
