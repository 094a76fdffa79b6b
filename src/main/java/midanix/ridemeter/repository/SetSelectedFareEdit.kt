/*
 * A DataStore edit transform that stores the selected fare as a serialized string.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.json.Json
import midanix.ridemeter.models.Fare

internal class SetSelectedFareEdit(
  private val fare: Fare,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // kotlinx.serialization encodes the Fare to JSON text, because preferences hold only simple
    // types such as strings.
    preferences[DataStoreRepository.Companion.PreferencesKeys.SELECTED_FARE_SERIALIZED] =
      Json.encodeToString(Fare.serializer(), fare)
  }
}
