/*
 * Backs the fee-management screen by exposing the currency and the list of all fee line items
 * straight from their repositories, and by deleting items on the IO dispatcher. User actions
 * become one-shot navigation effects sent through a channel that the UI collects as viewEffects.
 * Each effect reaches only one collector. Factory builds the view model from the repositories'
 * getInstance singletons.
 */
package midanix.ridemeter.fees

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.select_currency.CurrencyRepository

class ManageFeesViewModel(application: Application,
                          private val feeLineItemRepository: FeeLineItemRepository,
                          currencyRepository: CurrencyRepository) : AndroidViewModel(application) {


    val currency = currencyRepository.currency
    val getAllItems = feeLineItemRepository.getAllItems()

    private val _isLoading = MutableStateFlow(false)
    private val isLoading = _isLoading.asStateFlow()


    /**
     * The default channel is a rendezvous channel, so each send suspends in its own coroutine
     * until the UI receives it. Effects sent while nothing collects therefore wait rather than
     * being dropped.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    fun onBackPressed() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.GoBack)
        }
    }


    fun onAddFeeLineItemClicked(){
        viewModelScope.launch {
            // A null item tells the add screen to create a new fee line item; the edit path below
            // passes the existing item instead.
            _viewEffects.send(ViewEffects.NavigateToAddFeeLineItemScreen(null))
        }
    }


    fun onEditFeeLineItemClicked(feeLineItem: FeeLineItem){
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToAddFeeLineItemScreen(feeLineItem))
        }
    }

    fun deleteFeeLineItem(item: FeeLineItem) {
        // The repository call runs off the main thread, and nothing here refreshes the list
        // afterwards.
        viewModelScope.launch(Dispatchers.IO) {
            feeLineItemRepository.deleteItem(item)
        }
    }


    sealed class ViewEffects {
        data object GoBack : ViewEffects()
        class NavigateToAddFeeLineItemScreen(val feeLineItem: FeeLineItem?) : ViewEffects()
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        /**
         * Needed because the constructed ManageFeesViewModel is cast to the generic T requested by
         * the provider.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ManageFeesViewModel(application,
                FeeLineItemRepository.getInstance(application),
                CurrencyRepository.getInstance(application)
            ) as T
        }
    }
}
