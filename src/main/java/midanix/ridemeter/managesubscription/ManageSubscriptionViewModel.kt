/*
 * Turns the subscription screen's user actions into one-shot view effects. Each handler starts a
 * coroutine in viewModelScope and sends an effect into a channel. The UI collects viewEffects to
 * go back, open the learn-more screen or start billing. The Factory builds the view model with the
 * shared DataStoreRepository instance.
 */
package midanix.ridemeter.managesubscription

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.preferences.DataStoreRepository

class ManageSubscriptionViewModel(
  application: Application,
  dataStoreRepository: DataStoreRepository,
) : AndroidViewModel(application) {

  /**
   * Rendezvous channel: send suspends until a collector receives it, so each effect reaches one
   * collector and is not replayed.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

  fun onBackPressed() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.GoBack)
    }
  }

  fun onUpgradeToClicked(productDetails: ProductDetails, subscriptionIndex: Int) {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.LaunchBilling(productDetails, subscriptionIndex))
    }
  }

  fun onLearnMoreClicked() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.LaunchLearnMoreScreen)
    }
  }

  class Factory(private val application: Application) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Ignores modelClass and always returns this view model.
      return ManageSubscriptionViewModel(application, DataStoreRepository.getInstance(application)) as T
    }
  }

  sealed class ViewEffects {
    object GoBack : ViewEffects()
    object LaunchLearnMoreScreen : ViewEffects()
    /**
     * Carries the product and subscriptionIndex unchanged to whoever launches billing.
     */
    class LaunchBilling(val productDetails: ProductDetails, val subscriptionIndex: Int) : ViewEffects()
  }
}
