/*
 * Fills a text field with the currently stored global surge multiplier.
 */
package midanix.ridemeter.riding

import android.widget.EditText
import kotlinx.coroutines.flow.first
import midanix.ridemeter.preferences.DataStoreRepository

suspend fun setSurgeMultiplierText(repository: DataStoreRepository, editTextSurge: EditText) {
    val preferences = repository.userPreferencesFlow.first()
    // The value is converted with its default string form via the template.
    editTextSurge.setText("${preferences.surgeGlobalMultiplier}")
}
