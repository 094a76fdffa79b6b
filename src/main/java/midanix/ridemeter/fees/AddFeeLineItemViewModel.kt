/*
 * Backs a screen that creates or edits a fee line item. The entered name and amount are stamped
 * with the current currency and saved through the repository. The screen is then told to go back
 * through a one-shot effect channel. The Factory builds it from repository singletons and the item
 * being edited, or null for a new item.
 */
package midanix.ridemeter.fees

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.select_currency.CurrencyRepository

class AddFeeLineItemViewModel(
  application: Application,
  private val repository: FeeLineItemRepository,
  currencyRepository: CurrencyRepository,
  val feeLineItem: FeeLineItem?
) : AndroidViewModel(application) {

  class Factory(
    private val application: Application,
    private val feeLineItem: FeeLineItem?,
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return AddFeeLineItemViewModel(
        application = application,
        repository = FeeLineItemRepository.getInstance(application),
        currencyRepository = CurrencyRepository.getInstance(application),
        feeLineItem = feeLineItem
      ) as T
    }
  }

  val currency = currencyRepository.currency
  /**
   * A default Channel has no buffer, so send suspends until the screen collects the effect, and
   * receiveAsFlow hands each effect to only one collector.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects = _viewEffects.receiveAsFlow()

  fun onBackPressed() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.GoBack)
    }
  }
  fun insertFeeLineItem(
    name: String,
    unitAmount: Float,
  ) {
    viewModelScope.launch {
      // Editing keeps the existing id; a new item gets a random UUID.
      val currentFeeLineItem = feeLineItem
      // The float amount is converted to an integer for the currency code read at save time.
      val feeLineItem = FeeLineItem(
        id = currentFeeLineItem?.id ?: UUID.randomUUID().toString(),
        name = name,
        currency = currency.value.currencyCode,
        unitAmount = CurrencyAmountUntilUtil.convertToInteger(currency.value.currencyCode, unitAmount)
      )
      repository.insertItem(feeLineItem)
      // GoBack is sent only after insertItem returns.
      _viewEffects.send(ViewEffects.GoBack)
    }
  }

  sealed class ViewEffects {
    data object GoBack : ViewEffects()
    data object ShowNetworkToast : ViewEffects()
  }
}
