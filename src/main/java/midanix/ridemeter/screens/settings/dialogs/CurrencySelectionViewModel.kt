/*
 * Supplies the currency dialog's data: the current currency mirrored from the repository's state
 * flow, and a list of choices built on first access. The list gathers the currency of each locale
 * the runtime offers and sorts the result by ISO code. saveSetting stores only the chosen code in
 * the repository, and Factory builds the model around a given repository.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import midanix.ridemeter.common.settingdialog.BaseSettingDialogViewModel
import midanix.ridemeter.common.settingdialog.SelectionItem
import midanix.ridemeter.repository.CurrencyRepository
import java.util.Currency
import java.util.Locale

class CurrencySelectionViewModel(
    private val currencyRepository: CurrencyRepository,
) : BaseSettingDialogViewModel<Currency>() {
    // Get the current selected currency
    val selectedCurrency: StateFlow<Currency> = currencyRepository.currency

    // Get available currencies - the currencies of all available locales, sorted by code
    val availableCurrencies: List<SelectionItem<Currency>> by lazy {
        val availableLocales = Locale.getAvailableLocales()
        // A set removes duplicates, since many locales share one currency, such as several country
        // locales that all yield EUR.
        val currencies = HashSet<Currency>()
        for (locale in availableLocales) {
            try {
                // Currency.getInstance throws IllegalArgumentException for locales whose country
                // is not a supported ISO region, for example language-only locales.
                currencies.add(Currency.getInstance(locale))
            } catch (_: IllegalArgumentException) {
                // Some locales don't have currency codes
            }
        }

        // The code is the row title and the display name, taken from the default locale, is the
        // subtitle.
        currencies.toList().sortedBy { it.currencyCode }.map { currency ->
            SelectionItem(
                value = currency,
                title = currency.currencyCode,
                subtitle = currency.displayName,
            )
        }
    }

    /**
     * Only the code string is persisted.
     */
    override suspend fun saveSetting(value: Currency) {
        currencyRepository.setCurrencyCode(value.currencyCode)
    }

    class Factory(
        private val currencyRepository: CurrencyRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is ignored and this model type is always
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CurrencySelectionViewModel(
                currencyRepository = currencyRepository,
            ) as T
        }
    }
}
