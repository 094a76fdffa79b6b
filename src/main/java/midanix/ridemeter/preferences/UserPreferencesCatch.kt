/*
 * Turns an IOException from the preferences flow into one empty-preferences emission, which ends
 * the flow; any other exception is rethrown to the collector.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

internal fun Flow<Preferences>.catchIOExceptionAsEmpty(): Flow<Preferences> = catch { exception ->
  if (exception is IOException) {
    emit(emptyPreferences())
  } else {
    throw exception
  }
}
