/*
 * Holds the currency the app should use as a StateFlow, starting from the default locale's
 * currency and then following the stored user preference. One shared instance is created lazily,
 * and from then on it observes preferences on the IO dispatcher. Writes go through
 * setCurrencyCode, and the new code reaches currency only when that observer sees the preference
 * change. When the locale yields no currency, the default number format's currency is used
 * instead.
 */
package midanix.ridemeter.select_currency

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.preferences.DataStoreRepository

class CurrencyRepository private constructor(
  private val dataStoreRepository: DataStoreRepository,
  application: Application,
) {

  companion object {
    private var currencyRepository: CurrencyRepository? = null
    /**
     * Later calls return the first instance and ignore the application they pass.
     */
    fun getInstance(application: Application): CurrencyRepository {
      if (currencyRepository == null) {
        currencyRepository = CurrencyRepository(DataStoreRepository.getInstance(application), application)
      }
      return checkNotNull(currencyRepository)
    }
  }

  private val initialCurrency = try {
    Currency.getInstance(Locale.getDefault())
  } catch (t: Throwable) {
    NumberFormat.getCurrencyInstance().currency
  }

  private val _currency = MutableStateFlow<Currency>(initialCurrency)
  val currency: StateFlow<Currency> = _currency.asStateFlow()

  init {
    // An empty or missing stored code means the locale currency is used again, so clearing the
    // preference resets the currency. On failure, the exception is also recorded and an event
    // carrying the locale's country is logged.
    dataStoreRepository.userPreferencesFlow.onEach {
      if (!it.currencyKey.isNullOrEmpty()) {
        _currency.value = Currency.getInstance(it.currencyKey)
      } else {
        try {
          _currency.value = Currency.getInstance(Locale.getDefault())
        } catch (t: Throwable) {
          _currency.value = checkNotNull(NumberFormat.getCurrencyInstance().currency)
          val bundle = Bundle()
          FirebaseCrashlytics.getInstance().recordException(t)
          bundle.putString("locale", Locale.getDefault().country)
          FirebaseAnalytics.getInstance(application).logEvent("currency_instance_exception", bundle)
        }
      }
    }.launchIn(CoroutineScope(Dispatchers.IO))
  }

  /**
   * This only persists the code; currency updates once the preference flow re-emits it.
   */
  suspend fun setCurrencyCode(code: String) {
    dataStoreRepository.setCurrencyCode(code)
  }
}
