/*
 * Tracks which fee line items are attached to a fare while the user picks fees, and sends each
 * change either to a saved trip or to the running ride. The selection starts from the fare's own
 * fees, changes only through onFeeItemCheckedChange, and is mirrored into feeLineItems for the UI.
 * When a trip id is given, the trip's database flow keeps currentTrip up to date, and each change
 * rewrites that trip. Without a loaded trip, the list goes to the riding repository instead.
 * Navigation and prompts go out once through a channel read as viewEffects.
 */
package midanix.ridemeter.fees

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Currency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.Trip
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.riding.RidingRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.sql.SqliteUtils

class AddFeesToFareViewModel(
  application: Application,
  private val feeLineItemRepository: FeeLineItemRepository,
  currencyRepository: CurrencyRepository,
  fare: Fare,
  private val tripId: String?,
) : AndroidViewModel(application) {
  /**
   * Replaced with a copy on every fee change so callers see the latest fees; only this class can
   * reassign it.
   */
  var fare: Fare = fare
    private set

  private val TAG = "trip add fees to view"

  val currency: StateFlow<Currency> = currencyRepository.currency
  val getAllItems: Flow<List<FeeLineItem>> = feeLineItemRepository.getAllItems()
  /**
   * Seeded from the incoming fare's fees, or empty when it has none.
   */
  private val _feeLineItems: MutableStateFlow<List<FeeLineItem>> = MutableStateFlow(
    this.fare.fees ?: emptyList(),
  )
  val feeLineItems: StateFlow<List<FeeLineItem>> = _feeLineItems.asStateFlow()
  private val _isLoading = MutableStateFlow(false)
  private val isLoading = _isLoading.asStateFlow()

  sealed class ViewEffects {
    data object GoBack : ViewEffects()
    class NavigateToAddFeeLineItemScreen(val feeLineItem: FeeLineItem?) : ViewEffects()
    data object ShowNetworkToast : ViewEffects()
    data object ShowManageSubscriptionScreen : ViewEffects()
  }

  /**
   * A default Channel has no buffer, so each send suspends until a collector takes the effect, and
   * each effect reaches one collector.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()
  /**
   * With no trip id the flow is empty, so currentTrip stays null and fee changes take the
   * riding-service branch.
   */
  private val tripsFlow: Flow<Trip?> = tripId?.let { SqliteUtils.getInstance().getTripFlow(it) } ?: emptyFlow()
  private var currentTrip: Trip? = null

  init {
    tripsFlow
      .onEach { trip -> setCurrentTrip(trip) }
      .launchIn(viewModelScope)
  }

  /**
   * Called from init for every trip the flow emits, including null.
   */
  fun setCurrentTrip(currentTrip: Trip?) {
    this.currentTrip = currentTrip
  }

  fun onBackPressed() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.GoBack)
    }
  }

  fun onAddFeeLineItemClicked() {
    viewModelScope.launch {
      _viewEffects.send(ViewEffects.NavigateToAddFeeLineItemScreen(null))
    }
  }

  /**
   * Supplies the repository singletons so the screen only passes the application, fare and trip
   * id.
   */
  class Factory(
    private val application: Application,
    private val fare: Fare,
    private val tripId: String?,
  ) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return AddFeesToFareViewModel(
        application,
        FeeLineItemRepository.getInstance(application),
        CurrencyRepository.getInstance(application),
        fare,
        tripId,
      ) as T
    }
  }

  fun onFeeItemCheckedChange(feeLineItem: FeeLineItem, checked: Boolean) {
    // Fees are a pro feature; without it the subscription screen is shown instead.
    if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
      // Starts from fare.fees, and fare and _feeLineItems are both set below, so the two stay in
      // step.
      val currentFees = fare.fees?.toMutableList() ?: mutableListOf()

      // Checking appends the item; unchecking drops every entry with that id, so fees [A, B] with
      // B unchecked become [A].
      if (checked) {
        currentFees.add(feeLineItem)
      } else {
        currentFees.removeIf { it.id == feeLineItem.id }
      }

      fare = fare.copy(fees = currentFees)
      _feeLineItems.value = currentFees

      val trip = currentTrip
      if (trip != null) {
        val updatedTrip = trip.copy(
          fees = currentFees.map {
            // Each line item becomes a Fee whose integer unitAmount is converted to a value in its
            // own currency and stored as a Float.
            Fee(
              it.name,
              CurrencyAmountUntilUtil.convertToDouble(
                userCurrency = it.currency,
                intValue = it.unitAmount
              ).toFloat(),
              false,
              it.id,
            )
          },
          fareInfo = fare,
          dirty = true,
        )
        // The write runs on the IO dispatcher, and dirty is set on the trip.
        viewModelScope.launch(Dispatchers.IO) {
          SqliteUtils.getInstance().insertTrip(updatedTrip)
        }
      } else {
        // No trip is loaded, so the new list goes to the riding repository instead of the
        // database.
        RidingRepository.getInstance().sendFeeLineItemsToService(currentFees)
      }
    } else {
      viewModelScope.launch {
        _viewEffects.send(ViewEffects.ShowManageSubscriptionScreen)
      }
    }
  }

}
