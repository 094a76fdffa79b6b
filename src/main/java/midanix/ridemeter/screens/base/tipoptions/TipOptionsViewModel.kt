package midanix.ridemeter.screens.base.tipoptions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.sql.SqliteUtils

/**
 * ViewModel for managing tip options in a trip
 */
class TipOptionsViewModel(
  val tripId: String,
  internal val sqliteUtils: SqliteUtils,
  internal val tripRepository: TripRepository,
  private val profileRepository: ProfileRepository = ProfileRepository.getInstance(),
  dataStoreRepository: DataStoreRepository,
  userNavigationRepository: UserNavigationRepository,
) : BaseViewModel<TipOptionsUiStateData>(
  initialState = TipOptionsUiStateData(),
  dataStoreRepository = dataStoreRepository,
  userNavigationRepository = userNavigationRepository,
) {
  override val testTag = "tip_options"

  private val _isTipOperationLoading = MutableStateFlow(false)
  private val isTipOperationLoadingFlow = _isTipOperationLoading.asStateFlow()

  private val tipOptionsUiState: StateFlow<TipOptionsUiStateData> = uiState

  init {
    // The loading flag's value is ignored here, but each change to it re-emits. That rebuilds the
    // buttons, which read isTipOperationLoading and targetTipAmount directly.
    combine(
      sqliteUtils.getTripFlow(tripId),
      dataStoreRepository.userPreferencesFlow,
      isTipOperationLoadingFlow,
      profileRepository.getAllItems(),
    ) { trip, prefs, _, profiles ->
      val primaryProfile = profiles.firstOrNull()
      // Only the first profile is passed on; it is null when there are none.
      updateTipOptionsState(trip, prefs.minimumFareKey, primaryProfile)
    }.launchIn(viewModelScope)
  }

  internal var targetTipAmount: Float? = null
  protected val isTipOperationLoading: Boolean get() = _isTipOperationLoading.value

  /**
   * Updates the tip options UI state based on the current trip data.
   */
  private fun updateTipOptionsState(trip: Trip?, isMinimumFareEnabled: Boolean, primaryProfile: Profile?) {
    updateTipOptionsUiState { currentState ->
      val tipOptions = trip?.let {
        getTipOptions(
          trip = it,
          isMinimumFareEnabled = isMinimumFareEnabled,
          optimisticTipAmount = targetTipAmount,
        )
      } ?: emptyList()

      // The first fee flagged isTip is the tip. It is 0 when there is none or the trip is missing.
      val tipAmount = trip?.fees?.find { it.isTip }?.price ?: 0f
      
      // Null when there is no trip, no currency, or a tip of zero or less, so no amount text is
      // shown.
      val tipAmountText = trip?.fareInfo?.currencyCode?.let { currencyCode ->
        if (tipAmount <= 0f) return@let null
        val amount = CurrencyUtil.convertToInteger(currencyCode, tipAmount)
        CurrencyAmount(amount, currencyCode).format()
      }

      currentState.copy(
        tipOptions = tipOptions,
        tipSubtitle = null,
        formattedTipAmount = tipAmountText,
        currentTipAmount = tipAmount,
        isTipFinalized = trip?.is_paid == true,
      )
    }
  }

  /**
   * Handle the selection of a tip percentage.
   * @param percentage The percentage to apply as a tip.
   */
  fun onTipPercentageClicked(percentage: Int) {
    viewModelScope.launch(Dispatchers.IO) {
      // Get current trip and preferences
      val trip = sqliteUtils.getTrip(tripId)
      // A trip without a currency code ignores the click without any feedback.
      val currencyCode = trip.fareInfo?.currencyCode ?: return@launch
      val prefs = dataStoreRepository.userPreferencesFlow.first()
      
      // Calculate tip amount based on percentage
      val totalWithoutTips = getTotalWithoutTips(trip, prefs.minimumFareKey)
      // Long arithmetic truncates toward zero, e.g. a total of 2345 minor units at 15% gives 35175
      // / 100 = 351, not 351.75.
      val calculatedTipAmount = ((totalWithoutTips * percentage) / 100).toFloat()
      
      // Convert to major units
      val tipAmount = CurrencyUtil.convertToDouble(currencyCode, calculatedTipAmount.toLong()).toFloat()
      
      // Apply optimistic update by calling the existing tip selection method
      onTipAmountSelected(tipAmount)
    }
  }

  /**
   * Handle the custom tip button click.
   * Shows the custom tip dialog.
   */
  fun onCustomTipClicked() {
    viewModelScope.launch(Dispatchers.IO) {
      val trip = sqliteUtils.getTrip(tripId)
      val tipAmount = trip.fees?.find { it.isTip }?.price ?: 0f
      // USD is used only to size the dialog's starting minor-unit value when the trip has no
      // currency.
      val currencyCode = trip.fareInfo?.currencyCode ?: "USD"
      
      // Calculate minor units using CurrencyUtil
      val tipAmountInMinorUnits = CurrencyUtil.convertToInteger(currencyCode, tipAmount)

      // Update the state to show the custom tip dialog
      updateTipOptionsUiState { currentState ->
        currentState.copy(
          isCustomTipDialogVisible = true,
          customTipAmountMinorUnits = tipAmountInMinorUnits
        )
      }
    }
  }

  /**
   * Dismiss the custom tip dialog without saving
   */
  fun onCustomTipDialogDismissed() {
    updateTipOptionsUiState { currentState ->
      currentState.copy(
        isCustomTipDialogVisible = false,
        customTipAmountMinorUnits = 0L
      )
    }
  }

  /**
   * Confirm the custom tip dialog and save the tip
   */
  fun onCustomTipConfirmed(tipAmountMinorUnits: Long) {
    // Convert minor units to major units using CurrencyUtil
    viewModelScope.launch(Dispatchers.IO) {
      // Without a currency code nothing is saved, yet the dialog below still closes.
      val currencyCode = sqliteUtils.getTrip(tripId).fareInfo?.currencyCode
      if (currencyCode != null) {
        // Convert minor units to major units using CurrencyUtil
        val tipAmount = CurrencyUtil.convertToDouble(currencyCode, tipAmountMinorUnits).toFloat()
        // Apply optimistic update
        onTipAmountSelected(tipAmount)
      }
    }
    
    // Close the dialog
    updateTipOptionsUiState { currentState ->
      currentState.copy(
        isCustomTipDialogVisible = false,
        customTipAmountMinorUnits = 0L
      )
    }
  }

  protected fun getTipOptions(trip: Trip, isMinimumFareEnabled: Boolean, optimisticTipAmount: Float?): List<ButtonState> {
    val currencyCode = trip.fareInfo?.currencyCode ?: return emptyList()
    val actualTipAmount = trip.fees?.find { it.isTip }?.price ?: 0f
    val tipAmount = optimisticTipAmount ?: actualTipAmount
    // Major-unit float converted to minor units so it can be compared with the minor-unit
    // percentages below.
    val selectedAmount = CurrencyUtil.convertToInteger(currencyCode, tipAmount)
    // While a write is pending, buttons are disabled and only isLoading marks the
    // target. Otherwise only style marks the stored tip.
    val isTargetTipAmountSet = optimisticTipAmount != null || isTipOperationLoading
    
    val totalWithoutTipsMinors = getTotalWithoutTips(trip, isMinimumFareEnabled)
    val total = totalWithoutTipsMinors.toDouble()
    val tenPercent = total * 0.10
    val fifteenPercent = total * 0.15
    val twentyPercent = total * 0.20

    // Helper to check if a value is within a range
    fun within(value: Float, target: Double): Boolean = abs(value - target.toFloat()) < 1.0f // within 1 minor unit

    // With a total of 0, such as after a failed cost calculation, every percentage is 0. No-tip
    // and all three percentage buttons then match together.
    val noTipSelected = selectedAmount == 0L
    val tenSelected = within(selectedAmount.toFloat(), tenPercent)
    val fifteenSelected = within(selectedAmount.toFloat(), fifteenPercent)
    val twentySelected = within(selectedAmount.toFloat(), twentyPercent)
    // Custom means a positive tip that matches none of the three percentages.
    val isCustomTip = selectedAmount > 0f && !tenSelected && !fifteenSelected && !twentySelected

    return listOf(
      ButtonState(
        testTag = "no_tip_button",
        text = StringWrapper.fromResource(R.string.no_tip),
        isEnabled = !isTargetTipAmountSet && !isTipOperationLoading,
        isLoading = isTargetTipAmountSet && noTipSelected,
        style = if (noTipSelected) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
        maxLines = 2,
        onClick = { onTipPercentageClicked(0) },
      ),
      ButtonState(
        testTag = "tip_10_percent_button",
        text = StringWrapper.fromString("10% (${CurrencyAmount(tenPercent.toLong(), currencyCode).format()})"),
        isEnabled = !isTargetTipAmountSet && !isTipOperationLoading,
        isLoading = isTargetTipAmountSet && tenSelected,
        style = if (tenSelected) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
        maxLines = 2,
        onClick = { onTipPercentageClicked(10) },
      ),
      ButtonState(
        testTag = "tip_15_percent_button",
        text = StringWrapper.fromString("15% (${CurrencyAmount(fifteenPercent.toLong(), currencyCode).format()})"),
        isEnabled = !isTargetTipAmountSet && !isTipOperationLoading,
        isLoading = isTargetTipAmountSet && fifteenSelected,
        style = if (fifteenSelected) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
        maxLines = 2,
        onClick = { onTipPercentageClicked(15) },
      ),
      ButtonState(
        testTag = "tip_20_percent_button",
        text = StringWrapper.fromString("20% (${CurrencyAmount(twentyPercent.toLong(), currencyCode).format()})"),
        isEnabled = !isTargetTipAmountSet && !isTipOperationLoading,
        isLoading = isTargetTipAmountSet && twentySelected,
        style = if (twentySelected) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
        maxLines = 2,
        onClick = { onTipPercentageClicked(20) },
      ),
      ButtonState(
        testTag = "custom_tip_button",
        text = if (isCustomTip) {
          StringWrapper.fromResource(R.string.custom_tip_with_amount, CurrencyAmount(selectedAmount, currencyCode).format())
        } else {
          StringWrapper.fromResource(R.string.custom_tip)
        },
        isEnabled = !isTargetTipAmountSet && !isTipOperationLoading,
        isLoading = isTargetTipAmountSet && isCustomTip,
        style = if (isCustomTip) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
        maxLines = 2,
        onClick = { onCustomTipClicked() },
      ),
    )
  }

  /**
   * Calculates the trip total in minor units that the tip percentages are based on.
   * Returns 0 if the total can't be calculated.
   */
  protected fun getTotalWithoutTips(trip: Trip, isMinimumFareEnabled: Boolean): Long {
    return try {
      val tripCostAmount = TripCostCurrencyAmount.fromTrip(
        trip = trip,
        isMinimumFareEnabled = isMinimumFareEnabled,
        includeTips = false,
      )
      // Any exception from the cost calculation is swallowed and becomes 0, so all percentage tips
      // then compute to zero.
      tripCostAmount.minorUnits
    } catch (e: Exception) {
      // If we can't calculate total without tips, return 0
      0L
    }
  }

  /**
   * Handle the selection of a tip amount.
   * @param tipAmount The tip amount to apply.
   */
  fun onTipAmountSelected(tipAmount: Float) {
    updateTip(tipAmount, "Tip")
  }

  // Synchronized with the loading check so a second tap, on another IO thread, cannot start a
  // second write while the first is in flight, nor read the trip before the first write is stored.
  @Synchronized
  private fun updateTip(tipAmount: Float, memo: String) {
    if (isTipOperationLoading) return
    val trip = sqliteUtils.getTrip(tripId)
    val currentTip = trip.fees?.find { it.isTip }
    // Exact float equality. An unchanged amount returns before the loading flag, optimistic value
    // or any write is touched.
    if (currentTip?.price == tipAmount) return
    
    // Both are set before the launch so the next rebuild shows the chosen amount and blocks
    // further taps until the write ends.
    _isTipOperationLoading.value = true
    targetTipAmount = tipAmount
    
    viewModelScope.launch(Dispatchers.IO) {
      try {
        // Every branch yields a Result. A successful trip is written locally with insertTrip, and
        // a failure (null) leaves the stored trip as it was. A tip whose id is null falls through
        // to the else branch.
        when {
          // Case 1: Updating an existing tip
          currentTip?.id != null && tipAmount > 0f -> {
            tripRepository.updateFeeOnTrip(tripId, currentTip.id, price = tipAmount)
          }
          // Case 2: Removing an existing tip
          currentTip?.id != null && tipAmount == 0f -> {
            tripRepository.removeFeeFromTrip(tripId, currentTip.id)
          }
          // Case 3: Adding a new tip
          currentTip == null && tipAmount > 0f -> {
            tripRepository.addFeeToTrip(tripId, memo, tipAmount, taxable = false, isTip = true)
          }
          // Case 4: No change needed
          else -> Result.success(trip)
        }.getOrNull()?.let { sqliteUtils.insertTrip(it) }
      } finally {
        // Runs on success, failure and cancellation alike. The buttons become interactive again
        // and the display falls back to the stored tip.
        _isTipOperationLoading.value = false
        targetTipAmount = null
      }
    }
  }

  /**
   * Updates the tip options UI state.
   * 
   * @param update A lambda that receives the current UI state and returns the updated state
   */
  private fun updateTipOptionsUiState(update: (TipOptionsUiStateData) -> TipOptionsUiStateData) {
    updateUiState(update)
  }

  override fun onBackNavigation() {
    // No back navigation for tip options dialog
  }

  class Factory(private val tripId: String) : ViewModelProvider.Factory {
    /**
     * The unchecked cast assumes this factory is only asked for TipOptionsViewModel. The profile
     * repository comes from its default instance.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TipOptionsViewModel(
      tripId = tripId,
      sqliteUtils = SqliteUtils.getInstance(),
      tripRepository = TripRepository.getInstance(),
      dataStoreRepository = DataStoreRepository.getInstance(),
      userNavigationRepository = UserNavigationRepository.getInstance(),
    ) as T
  }
}
