/*
 * Prefills an edit text with the stored global surge multiplier; first() reads a single snapshot,
 * so later preference changes do not update the field.
 */
package midanix.ridemeter.navigation

import android.widget.EditText
import kotlinx.coroutines.flow.first
import midanix.ridemeter.preferences.DataStoreRepository

suspend fun fillSurgeMultiplier(repository: DataStoreRepository, editTextSurge: EditText) {
    val userPreferences = repository.userPreferencesFlow.first()
    val surgeGlobalMultiplier = userPreferences.surgeGlobalMultiplier
    editTextSurge.setText(surgeGlobalMultiplier.toString())
}
