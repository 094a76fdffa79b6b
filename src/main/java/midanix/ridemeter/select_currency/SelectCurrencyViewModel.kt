/*
 * Builds the currency list for a selection screen, marks the selected currency, and saves a tapped
 * currency to the repository. The init block gathers one Currency per available locale into
 * _currency. It combines that list with the repository's selected-currency flow to produce list
 * rows, one per currency, sorted by code. Only the selected row shows the check icon.
 * onCurrencyClicked turns a row position back into a code using that same sorted list. The
 * constructor is private, so instances come from Factory.
 */
package midanix.ridemeter.select_currency

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Collections
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import midanix.ridemeter.R
import midanix.ridemeter.simple_list.SimpleListViewModel
import midanix.ridemeter.simple_list.SimpleListViewModelComparator

class SelectCurrencyViewModel private constructor(application: Application, private val currencyRepository: CurrencyRepository) : AndroidViewModel(application) {
    private val _currency = MutableStateFlow<List<Currency>>(emptyList())
    private val _selectedCurrency: StateFlow<Currency> = currencyRepository.currency
    val simpleListViewModels: Flow<List<SimpleListViewModel>>

    init {
        simpleListViewModels = _currency.combine(_selectedCurrency) { currencies, selectedCurrency ->
            val collected = currencies.map { currency: Currency -> SimpleListViewModel(currency.currencyCode, selectedCurrency == currency, R.drawable.check_24px, android.R.attr.colorPrimary) }.toMutableList()
            // Sorting by code keeps the row order fixed, so a clicked position in
            // onCurrencyClicked matches the row the user saw.
            Collections.sort(collected, SimpleListViewModelComparator())
            return@combine collected
        }
        val locales = Locale.getAvailableLocales()
        // A set removes duplicates because many locales share one currency; for example, the
        // French and German locales both give EUR.
        val currencies: MutableSet<Currency> = HashSet()
        for (locale in locales) {
            try {
                val currency = Currency.getInstance(locale)
                currencies.add(currency)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        // Setting the value starts the combine above; the selected currency, being a StateFlow,
        // already has a value.
        _currency.value = currencies.toList()
    }

    /**
     * currency is a row index; first() takes the current sorted rows, and that row's text is the
     * currency code to save.
     */
    suspend fun onCurrencyClicked(currency: Int) {
        currencyRepository.setCurrencyCode(simpleListViewModels.first()[currency].text ?: error("Required value was null."))
    }

    class Factory(
        private val application: Application,
        private val currencyRepository: CurrencyRepository,
    ) : ViewModelProvider.Factory {
        /**
         * Builds a SelectCurrencyViewModel whatever modelClass is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SelectCurrencyViewModel(application, currencyRepository) as T
        }
    }
}
