/*
 * Adapts a DataStore Preferences flow into a Flow<UserPreferences> by collecting the source
 * through a collector that turns each Preferences snapshot into one UserPreferences.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.UserPreferences

class DataStoreRepositorySpecialMap(
    private val flow: Flow<Preferences>,
    private val repository: DataStoreRepository
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        flow.collect(
            DataStoreRepositorySpecialMapCollector(
                collector,
                repository
            )
        )
    }
}
