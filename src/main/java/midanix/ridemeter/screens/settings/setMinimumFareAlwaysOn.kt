/*
 * Suspending extension passing the checked flag to dataStoreRepository.isMinimumFareAlwaysOn, so
 * callers need a coroutine.
 */
package midanix.ridemeter.screens.settings

internal suspend fun SettingsViewModel.setMinimumFareAlwaysOn(isChecked: Boolean) {
  dataStoreRepository.isMinimumFareAlwaysOn(isChecked)
}
