/*
 * Turns the latest subscription, preference, currency, fleet and payout data into a function that
 * copies the current settings state with every section rebuilt. Balance and earnings amounts are
 * formatted as currency strings. When data is missing or payments are unavailable, each amount
 * falls back to zero in the user's currency.
 */
package midanix.ridemeter.screens.settings

import java.util.Currency

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.models.UserPreferences

internal class SettingsUiStateMapper(private val model: SettingsViewModel) {
  suspend operator fun invoke(
    hasProAccess: Boolean,
    preferences: UserPreferences,
    currency: Currency,
    fleet: ApiService.Fleet?,
    response: ApiService.StripeFinancialInfoResponse?,
  ): (SettingsUiState) -> SettingsUiState {
    // The section getters run when the view model applies this lambda, not when the mapper is
    // invoked.
    return { currentState ->
      val hasFleet = fleet != null
      val currencyCode = currency.currencyCode
      val defaultZero = CurrencyAmount(0L, currencyCode).format()

      // Only an explicit false marks payments as unavailable. A null response or a null flag
      // counts as available, so a null response gives true while all three amounts still fall back
      // to zero.
      val stripeAvailable = response?.stripePaymentsAvailable != false

      val availableStr = if (stripeAvailable) {
        // Only the first balance entry is shown, formatted in that entry's own currency rather
        // than the user's.
        response?.balance?.available?.firstOrNull()?.let {
          CurrencyAmount(it.amount, it.currency).format()
        } ?: defaultZero
      } else defaultZero

      val pendingStr = if (stripeAvailable) {
        response?.balance?.pending?.firstOrNull()?.let {
          CurrencyAmount(it.amount, it.currency).format()
        } ?: defaultZero
      } else defaultZero

      val todayStr = if (stripeAvailable) {
        response?.transactions?.let { earnings ->
          val txCurrency = earnings.earnings.daily.transactions?.firstOrNull()?.currency ?: currency.currencyCode
          CurrencyAmount(earnings.earnings.daily.total, txCurrency).format()
        } ?: defaultZero
      } else defaultZero

      // These flags only record whether the URLs are present; the URLs themselves are not passed
      // to the section.
      val hasLoginUrl = response?.account?.loginUrl != null
      val hasOnboardingUrl = response?.account?.onboardingUrl != null

      currentState.copy(
        profileSection = model.getProfileSection(),
        customerSupportSection = model.getCustomerSupportSection(),
        meterProSection = model.getMeterProSection(hasProAccess),
        settingsSection = model.getSettingsSection(preferences, currency),
        digitalPaymentsSection = model.getDigitalPaymentsSection(
          stripeAvailable, availableStr, pendingStr, todayStr, hasLoginUrl, hasOnboardingUrl,
        ),
        actionsSection = model.getActionsSection(),
        aboutSection = model.getAboutSection(),
        developerOptionsSection = model.getDeveloperOptionsSection(preferences, hasProAccess, hasFleet),
      )
    }
  }
}
