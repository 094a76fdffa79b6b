/*
 * Persists the global surge multiplier through the repository.
 */
package midanix.ridemeter.riding

import midanix.ridemeter.preferences.DataStoreRepository

/**
 * Suspends until the repository call returns.
 */
suspend fun saveSurgeMultiplier(repository: DataStoreRepository, surgeMultiplier: Float) {
    repository.setSurgeGlobalMultiplier(surgeMultiplier)
}
