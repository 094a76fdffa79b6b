/*
 * Persists a global surge multiplier by forwarding it to the repository setter.
 */
package midanix.ridemeter.navigation

import midanix.ridemeter.preferences.DataStoreRepository

suspend fun saveSurgeMultiplier(repository: DataStoreRepository, surgeMultiplier: Float) {
    repository.setSurgeGlobalMultiplier(surgeMultiplier)
}
