/*
 * Acts as a catch handler for a preferences flow: it receives the collector and the thrown error,
 * so an IOException becomes one emission of empty preferences instead of an error reaching the
 * collector.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

class RemoteConfigOverrideCatcher() {
    // Read errors fall back to empty preferences; anything else is rethrown.
    suspend operator fun invoke(collector: FlowCollector<Preferences>, exception: Throwable) {
        when (exception) {
            is IOException -> {
                val emptyPrefs = emptyPreferences()
                collector.emit(emptyPrefs)
            }
            else -> throw exception
        }
    }
}
