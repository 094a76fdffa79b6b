/*
 * Keeps the app's chosen currency as an observable state, kept in step with the stored currency
 * code. Construction starts an IO collector on the preferences flow, and each emission turns the
 * code into a Currency. Empty or invalid codes fall back to the locale currency, and failures are
 * logged, reported and tracked. setCurrencyCode only writes to the data store, so the new value
 * reaches the state flow through that collector.
 */
package midanix.ridemeter.repository

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import midanix.ridemeter.logging.SentryCrashReporter
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class CurrencyRepository(
    private val dataStoreRepository: DataStoreRepository,
    private val analyticsRepository: AnalyticsRepository,
) {
    /**
     * Holds the locale default until the first preference emission; if no default can be found,
     * construction throws.
     */
    private val _currency = MutableStateFlow(getDefaultCurrency())
    val currency: StateFlow<Currency> = _currency.asStateFlow()

    init {
        dataStoreRepository.userPreferencesFlow
            .onEach { preferences ->
                updateCurrencyFromPreferences(preferences.currencyKey)
            }
            .launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Does not touch _currency; the change appears once the data store emits it.
     */
    suspend fun setCurrencyCode(text: String) {
        dataStoreRepository.setCurrencyCode(text)
    }

    private fun updateCurrencyFromPreferences(currencyCode: String?) {
        try {
            // Null and "" both mean no saved choice.
            _currency.value = if (!currencyCode.isNullOrEmpty()) {
                // Throws for any code that is not a known ISO 4217 code, which the catch turns
                // into the default.
                Currency.getInstance(currencyCode)
            } else {
                getDefaultCurrency()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w("CurrencyRepository", "Failed to set currency: $currencyCode", e)
            _currency.value = getDefaultCurrency()
            
            // Report the failure and record an analytics event
            SentryCrashReporter.report(e)
            // Analytics errors are caught here so the collector's onEach keeps running.
            try {
                val props = JSONObject().apply {
                    put("locale", Locale.getDefault().country)
                    // Turns a missing code into "null" for the event.
                    put("requested_currency", currencyCode ?: "null")
                }
                analyticsRepository.track("currency_instance_exception", props)
            } catch (e: Exception) {
                SentryLogcatAdapter.w("CurrencyRepository", "Failed to track currency error", e)
            }
        }
    }

    private fun getDefaultCurrency(): Currency {
        return try {
            // Throws for locales with no country or no currency.
            Currency.getInstance(Locale.getDefault())
        } catch (e: Exception) {
            SentryLogcatAdapter.w("CurrencyRepository", "Failed to get locale currency, falling back to system default", e)
            NumberFormat.getCurrencyInstance().currency
                ?: throw IllegalStateException("Unable to determine any valid currency")
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: CurrencyRepository? = null

        fun getInstance(): CurrencyRepository {
            // The unlocked read is the fast path; the second check inside the lock stops two
            // threads from building two instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CurrencyRepository(
                    DataStoreRepository.getInstance(),
                    AnalyticsRepository.getInstance(),
                ).also { INSTANCE = it }
            }
        }
    }
}
