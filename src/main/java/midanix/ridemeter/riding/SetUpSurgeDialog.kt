/*
 * Decides which dialog opens when the user sets the surge multiplier, based on a stored seen flag.
 */
package midanix.ridemeter.riding

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.preferences.DataStoreRepository

// Shows the global surge explanation once before the surge dialog.
suspend fun RidingFragment.setUpSurgeDialog(repository: DataStoreRepository) {
    // first() reads one snapshot of the preferences rather than collecting updates.
    val preferences = repository.userPreferencesFlow.first()
    val seenDialog = preferences.hasSeenGlobalSurgeDialog
    if (seenDialog) {
        showSetSurgeDialog()
    } else {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.global_surge_multiplier)
            .setMessage(R.string.global_surge_multiplier_explanation)
            .setPositiveButton(R.string.ok) { _, _ -> }
            .setOnDismissListener {
                // The seen flag is written in a separate coroutine; showSetSurgeDialog runs
                // without waiting for the write to finish.
                lifecycleScope.launch {
                    repository.setHasSeenGlobalSurgeDialog(true)
                }
                showSetSurgeDialog()
            }
            .show()
    }
}
