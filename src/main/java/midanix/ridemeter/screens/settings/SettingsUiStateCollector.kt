/*
 * Merges five repository flows into one stream of settings UI state updates. With combine, nothing
 * is emitted until every flow has produced a value. After that, each new value from any flow is
 * mapped together with the latest of the others into an updater, which is then applied to the view
 * model.
 */
package midanix.ridemeter.screens.settings

import kotlinx.coroutines.flow.combine

import midanix.ridemeter.repository.SubscriptionRepository

internal class SettingsUiStateCollector(
  private val subscriptionRepository: SubscriptionRepository,
  private val model: SettingsViewModel,
) {
  /**
   * Suspends until every source flow completes or the calling coroutine is cancelled.
   */
  suspend fun collectUiState() {
    combine(
      subscriptionRepository.hasProAccess,
      model.dataStoreRepository.userPreferencesFlow,
      model.currencyRepository.currency,
      model.fleetRepository.fleet,
      model.profileRepository.stripeFinancialInfo,
    ) { hasProAccess, preferences, currency, fleet, response ->
      SettingsUiStateMapper(model).invoke(hasProAccess, preferences, currency, fleet, response)
    }.collect(SettingsUiStateFlowCollector(model))
  }
}
