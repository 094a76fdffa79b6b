package midanix.ridemeter.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Used for catch: an I/O failure becomes one empty snapshot, so readers get defaults.
 */
suspend fun FlowCollector<Preferences>.userPreferencesFlowCatch(e: Throwable) {
    if (e is IOException) {
        // Reading failed with an I/O error: fall back to empty preferences
        val preferences = emptyPreferences()
        emit(preferences)
    } else {
        throw e
    }
}
