/*
 * Drives the bottom sheet for estimating a trip's fare before riding. initialize starts three flow
 * pipelines in viewModelScope: one mirrors the estimate's duration and distance, one re-estimates
 * when the surge changes, and one rebuilds the whole sheet state whenever any input changes. The
 * estimate dialog collects stops, service, fare and time, and onDialogEstimateClicked fetches an
 * estimate and hides the dialog. Refresh, edit and save then act on that estimate.
 * isEstimateDialogVisible and isEstimating are shared by the pipelines and the click handlers, and
 * saving or discarding resets the estimate repository.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.common.util.DateFormatUtil
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.PlaceHistoryItemRepository
import midanix.ridemeter.repository.StartRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonTextSize
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.base.uistate.component.stopslist.StopsListState
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2
import midanix.ridemeter.screens.ridingv2.bottomsheet.EstimateRideDialog
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetUiState
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

/**
 * Builds on the shared riding-sheet logic and adds estimate-only state. startRideRepository is
 * kept because it supplies the list of ride services offered in the dialog.
 */
class EstimateRidingSheetViewModel(
    ridingRepository: RidingRepositoryV2,
    placeHistoryItemRepository: PlaceHistoryItemRepository,
    subscriptionRepository: SubscriptionRepository,
    private val startRideRepository: StartRideRepository,
) : RidingSheetViewModel(ridingRepository, placeHistoryItemRepository, subscriptionRepository) {

    override val testTag = "estimate_riding_sheet"

    /**
     * Casts the base repository on each read, so the view model only works when it is built with
     * an EstimateRidingRepository, as Factory does. Any other repository makes this getter throw a
     * ClassCastException.
     */
    internal val estimateRidingRepository: EstimateRidingRepository
        get() = ridingRepository as EstimateRidingRepository

    /**
     * Starts as true, so the sheet opens with the estimate dialog showing. onDismiss and a
     * finished estimate set it to false, and onEditClicked sets it back to true.
     */
    internal val isEstimateDialogVisible = MutableStateFlow(true)
    /**
     * True only while refreshEstimatedTrip awaits the repository. It drives the sheet spinner, the
     * refresh button spinner and the zero-cost title.
     */
    internal val isEstimating = MutableStateFlow(false)

    /**
     * The base setup runs first because the pipelines below read dataStoreRepository and other
     * members the base class provides.
     */
    override fun initialize() {
        super.initialize()
        observeTimeAndDistance()
        // Re-estimate when the surge multiplier changes while an estimate is shown
        dataStoreRepository.userPreferencesFlow
            .map { it.surgeGlobalMultiplier }
            .distinctUntilChanged()
            .onEach {
                // The first emission also passes the distinct filter. At start-up the dialog is
                // visible, so no refresh happens until an estimate exists and the dialog is
                // closed.
                if (!isEstimateDialogVisible.value && estimateRidingRepository.estimatedTrip.value != null) {
                    refreshEstimatedTrip()
                }
            }
            .launchIn(viewModelScope)

        // Any change in one of these eleven flows rebuilds the whole sheet state. Every field
        // below is therefore derived again from the latest values and never patched on its own.
        combine(
            isEstimateDialogVisible,
            dataStoreRepository.userPreferencesFlow,
            ridingRepository.isNavigationActive,
            ridingRepository.navigationStops,
            ridingRepository.navigationCurrentLocation,
            ridingRepository.startFromCurrentLocation,
            estimateRidingRepository.estimateScheduledTime,
            isEstimating,
            estimateRidingRepository.estimatedTrip,
            startRideRepository.rideServices,
            estimateRidingRepository.midRideFees
        ) { isEstimateDialogVisible: Boolean,
            preferences: UserPreferences,
            isNavigationActive: Boolean,
            navigationStops: List<PlaceHistoryItem>,
            navigationCurrentLocation: PlaceHistoryItem?,
            startFromCurrentLocation: Boolean,
            estimateScheduledTime: String?,
            isEstimating: Boolean,
            estimatedTrip: ApiService.TripPreviewResponse?,
            rideServices: List<RideService>,
            midRideFees: List<FeeLineItem> ->
            val selectedFareCurrencyCode = preferences.selectedFare?.currencyCode
            // selectedFareCurrencyCode is non-null only when a fare is selected. So the `!!` on
            // preferences.selectedFare in the fee and base-fare lambdas cannot fail, and with no
            // fare the title is empty and both amounts are null.
            updateUiState { uiState ->
                uiState.copy(
                    showStartFromCurrentLocation = !isNavigationActive,
                    showCost = true,
                    title = selectedFareCurrencyCode?.let {
                        // The cost shows only for a finished estimate. While a refresh runs, the
                        // title drops to zero in the fare's currency instead of showing the old
                        // price.
                        val costAmount = if (estimatedTrip != null && !isEstimating) {
                            try {
                                TripCostCurrencyAmount.fromTripPreview(estimatedTrip)
                            } catch (_: Exception) {
                                // If the preview cannot be turned into an amount, the title falls
                                // back to zero rather than failing the whole state update.
                                CurrencyAmount(0, selectedFareCurrencyCode)
                            }
                        } else {
                            CurrencyAmount(0, selectedFareCurrencyCode)
                        }
                        // A null result from format gives an empty title.
                        StringWrapper.fromString(costAmount.format() ?: "")
                    } ?: StringWrapper.fromString(""),
                    estimateRideDialog = if (isEstimateDialogVisible) {
                        // The dialog state is built only while it is visible. Otherwise it is
                        // null, which removes it from the UI state.
                        getEstimateRideDialog(
                            preferences.selectedFare,
                            preferences.selectedRideService,
                            navigationStops,
                            estimateScheduledTime,
                            isEstimating,
                            rideServices,
                            hasCurrentLocation = navigationCurrentLocation != null,
                            startFromCurrentLocation = startFromCurrentLocation
                        )
                    } else {
                        null
                    },
                    isLoading = isEstimating,
                    ctaButtons = getCtaButtons(
                        isEstimating = isEstimating,
                        estimatedTrip = estimatedTrip
                    ),
                    optionItems = getOptionItems(
                        feesAmount = selectedFareCurrencyCode?.let {
                            // Fees are totalled in minor units so that the safe-ride fee, fare
                            // fees and mid-ride fees can be added as whole numbers.
                            val feesInMinorUnits = getFeesAmountInMinorUnits(
                                selectedFare = preferences.selectedFare!!,
                                midRideFees = midRideFees,
                                selectedFareCurrencyCode = selectedFareCurrencyCode
                            )
                            CurrencyAmount(feesInMinorUnits, selectedFareCurrencyCode)
                        },
                        surgeMultiplier = preferences.surgeGlobalMultiplier,
                        baseFare = selectedFareCurrencyCode?.let {
                            // The base fare is stored in major units and is wrapped straight into
                            // a currency amount, without the minor-unit sum used for fees.
                            CurrencyAmount.fromMajorUnits(preferences.selectedFare!!.base.toDouble(), it)
                        }
                    )
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * The sheet itself never allows toggling the start point. The estimate dialog passes an
     * override of true, so toggling works only from inside the dialog.
     */
    override fun canToggleStartFromCurrentLocation() = false

    /**
     * Converts the fare's safe-ride fee to an integer amount for the currency, then adds each fare
     * fee's and each mid-ride fee's unitAmount unchanged. For example, a converted safe-ride fee
     * of 250 plus fare fees of 100 and 50 and one mid-ride fee of 200 gives 600. A null fee list
     * or midRideFees adds nothing.
     */
    private fun getFeesAmountInMinorUnits(
        selectedFare: Fare,
        midRideFees: List<FeeLineItem>?,
        selectedFareCurrencyCode: String
    ): Long {
        var feesInMinorUnits =
            CurrencyUtil.convertToInteger(selectedFareCurrencyCode, selectedFare.safeRideFee)
        selectedFare.fees.orEmpty().forEach {
            feesInMinorUnits += it.unitAmount
        }
        midRideFees?.forEach {
            feesInMinorUnits += it.unitAmount
        }
        return feesInMinorUnits
    }

    /**
     * Picks the back action from what the user has entered. With no stops, no scheduled time and
     * no estimate, the normal back runs. With an estimate, the user is asked to save or discard.
     * With only stops or a time, the user is asked to confirm the discard.
     */
    override fun onBackNavigation() {
        if (!hasSetEstimationDialogValues() && estimateRidingRepository.estimatedTrip.value == null) {
            super.onBackNavigation()
        } else {
            if (estimateRidingRepository.estimatedTrip.value != null) {
                showSaveOrDiscardDialog()
            } else {
                showDiscardConfirmationDialog()
            }
        }
    }

    /**
     * Always returns the four rows in the same order: fees, surge, base fare, navigation settings.
     * The surge row shows the formatted multiplier followed by "x". Fee and base-fare amounts are
     * null when no fare is selected.
     */
    private fun getOptionItems(
        feesAmount: CurrencyAmount?,
        surgeMultiplier: Float,
        baseFare: CurrencyAmount?
    ) = listOf(
        OptionItemState(
            type = OptionItemType.FEES,
            valueCurrency = feesAmount,
            isVisible = true,
        ),
        OptionItemState(
            type = OptionItemType.SURGE,
            valueLabel = StringWrapper.fromString("${Utils.format2Decimals(surgeMultiplier)}x"),
            isVisible = true,
        ),
        OptionItemState(
            type = OptionItemType.BASE_FARE,
            valueCurrency = baseFare,
            isVisible = true,
        ),
        OptionItemState(
            type = OptionItemType.NAVIGATION_SETTINGS,
            isVisible = true,
        )
    )

    /**
     * FEES and SURGE are gated behind the paid tier through executeIfMeterProEnabled, each with
     * its own paywall placement. Navigation settings are not gated, and any other type, including
     * BASE_FARE, has no action here.
     */
    override fun onOptionItemClicked(optionType: OptionItemType) {
        when (optionType) {
            OptionItemType.FEES -> {
                analyticsRepository.track("meter_riding_fees_clicked")
                executeIfMeterProEnabled(placement = "add_fees_paywall") {
                    navigateToRoute(AddFeesScreenRoute(ridingMode = RidingMode.ESTIMATE))
                }
            }

            OptionItemType.SURGE -> {
                analyticsRepository.track("meter_riding_surge_clicked")
                executeIfMeterProEnabled(placement = "surge_paywall") {
                    // Opening the surge dialog only sets ridingOptionDialog. Choosing a new
                    // multiplier changes preferences, which the surge observer in initialize picks
                    // up.
                    updateUiState {
                        it.copy(
                            ridingOptionDialog = RidingOptionDialog.SURGE
                        )
                    }
                }
            }

            OptionItemType.NAVIGATION_SETTINGS -> {
                analyticsRepository.track("meter_riding_navigation_settings_clicked")
                onNavigationSettingsClicked()
            }

            else -> {
            }
        }
    }

    /**
     * Save is enabled only once an estimate exists. Refresh shows its own spinner while
     * isEstimating is true, and Edit reopens the estimate dialog.
     */
    private fun getCtaButtons(
        isEstimating: Boolean,
        estimatedTrip: ApiService.TripPreviewResponse?
    ) = listOf(
        ButtonState(
            testTag = "refresh_button",
            text = StringWrapper.fromString(""),
            icon = IconWrapper.fromVector(Icons.Filled.Refresh),
            isLoading = isEstimating,
            style = MeterButtonStyle.Secondary,
            textSize = ButtonTextSize.LARGE,
            onClick = {
                refreshEstimatedTrip()
            }
        ),
        ButtonState(
            testTag = "edit_button",
            text = StringWrapper.fromResource(R.string.edit),
            style = MeterButtonStyle.Secondary,
            textSize = ButtonTextSize.LARGE,
            maxLines = 2,
            onClick = {
                onEditClicked()
            }
        ),
        ButtonState(
            testTag = "save_button",
            text = StringWrapper.fromResource(R.string.save),
            style = MeterButtonStyle.Primary,
            textSize = ButtonTextSize.LARGE,
            maxLines = 2,
            onClick = {
                onSaveClicked()
            },
            isEnabled = estimatedTrip != null
        )
    )

    /**
     * The tap is tracked even when no fare is selected. In that case the coroutine returns before
     * isEstimating is set, so no spinner appears.
     */
    internal fun refreshEstimatedTrip() {
        analyticsRepository.track("estimate_riding_refresh_clicked")
        viewModelScope.launch {
            val selectedFare = dataStoreRepository.getSelectedFare() ?: return@launch
            // The finally block clears isEstimating even when the request throws or the coroutine
            // is cancelled. Without it, the spinner and the zero-cost title would stay on.
            try {
                isEstimating.value = true
                estimateRidingRepository.getEstimatedTrip(selectedFare)
            } finally {
                isEstimating.value = false
            }
        }
    }

    internal fun onEditClicked() {
        analyticsRepository.track("estimate_riding_edit_stops_clicked")
        isEstimateDialogVisible.value = true
    }

    /**
     * Saving does not happen at once. It first asks for confirmation, and saveTripAndEnd runs only
     * from that dialog.
     */
    internal fun onSaveClicked() {
        analyticsRepository.track("estimate_riding_save_clicked")
        showSaveAndEndDialog()
    }

    /**
     * Maps the model ride services to the sheet's RideService UI type. displayName falls back to
     * name when serviceName is null.
     */
    private fun getEstimateRideDialog(
        selectedFare: Fare?,
        selectedRideService: RideService?,
        navigationStops: List<PlaceHistoryItem>,
        scheduledTime: String?,
        isLoading: Boolean,
        rideServices: List<RideService>,
        hasCurrentLocation: Boolean,
        startFromCurrentLocation: Boolean,
    ): EstimateRideDialog {
        // Stops are split by count. With A, B, C the origin is A, the waypoints are [B] and the
        // destination is C. With two stops there are no waypoints. With one stop the origin is
        // null and that stop is the destination.
        return EstimateRideDialog(
            rideServices = rideServices.map {
                midanix.ridemeter.screens.ridingv2.bottomsheet.RideService(
                    displayName = it.serviceName ?: it.name,
                    name = it.name,
                    options = it.options
                )
            },
            selectedRideService = selectedRideService?.let {
                midanix.ridemeter.screens.ridingv2.bottomsheet.RideService(
                    displayName = it.serviceName ?: it.name,
                    name = it.name,
                    options = it.options
                )
            },
            selectedFare = selectedFare,
            scheduledTime = scheduledTime?.let { DateFormatUtil.formatScheduledTime(it) },
            stopsListState = StopsListState(
                testTag = "estimate_stops_list",
                origin = if (navigationStops.size > 1) navigationStops.first() else null,
                waypoints = if (navigationStops.size > 2) navigationStops.drop(1)
                    .dropLast(1) else emptyList(),
                destination = navigationStops.lastOrNull(),
                canEditStops = true,
                onRemoveStop = {
                    onRemoveStop(it, canEditStopsOverride = true)
                },
                onAddStopClicked = { onAddStopClicked(canEditStopsOverride = true) },
                startFromCurrentLocation = startFromCurrentLocation,
                onStartFromCurrentLocationToggled = {
                    onStartFromCurrentLocationToggled(
                        it,
                        canToggleStartFromCurrentLocationOverride = true
                    )
                }
            ),
            isLoading = isLoading,
            isEstimateEnabled = if (startFromCurrentLocation && hasCurrentLocation) {
                // When starting from a known current location, one stop is enough because the
                // location acts as the origin.
                navigationStops.isNotEmpty()
            } else {
                // Without a usable current location, both an origin and a destination must be in
                // the list, so at least two stops are needed.
                navigationStops.size >= 2
            },
            onSelectRideServiceClicked = ::onRideServiceSelected,
            onSelectFareClicked = ::onFareSelected,
            onScheduledTimeClicked = {
                onEstimateDialogScheduledTimeClicked()
            },
            onScheduledTimeCleared = {
                onEstimateDialogScheduledTimeCleared()
            },
            onEstimateClicked = {
                onDialogEstimateClicked()
            },
            onDismiss = {
                isEstimateDialogVisible.value = false
            }
        )
    }

    internal fun onRideServiceSelected(rideService: midanix.ridemeter.screens.ridingv2.bottomsheet.RideService) {
        viewModelScope.launch {
            // The dialog passes a UI copy of the service, so the full model is looked up by name.
            // With no match nothing is stored. The list is read once, so later emissions of
            // rideServices do not apply the choice again.
            startRideRepository.rideServices.first().let { rideServices ->
                rideServices.find { it.name == rideService.name }?.let { selectedRideService ->
                    dataStoreRepository.setSelectedRideService(selectedRideService)
                    // Clearing the stored fare means the fee, base-fare and title values go empty
                    // until onFareSelected stores a fare again. onDialogEstimateClicked also stops
                    // early while no fare is stored.
                    dataStoreRepository.setSelectedFare(null)
                }
            }
        }
    }

    internal fun onFareSelected(fare: Fare) {
        viewModelScope.launch {
            dataStoreRepository.setSelectedFare(fare)
        }
    }

    internal fun onEstimateDialogScheduledTimeClicked() {
        sendViewEffect(EstimateRidingViewEffect.ShowDateTimePicker)
    }

    /**
     * Stores the chosen time as a string. The dialog formats it with
     * DateFormatUtil.formatScheduledTime, and a non-null value makes onDialogEstimateClicked clear
     * the current location.
     */
    fun onScheduledTimeChanged(dateTime: String) {
        estimateRidingRepository.setEstimateScheduledTime(dateTime)
    }

    /**
     * Clearing sets the time to null, so hasSetEstimationDialogValues then depends only on whether
     * stops exist.
     */
    internal fun onEstimateDialogScheduledTimeCleared() {
        estimateRidingRepository.setEstimateScheduledTime(null)
    }

    /**
     * The estimate is behind the same paywall gate as fees and surge. If no fare is stored, the
     * coroutine returns before hiding the dialog, so the dialog stays open.
     */
    internal fun onDialogEstimateClicked() {
        executeIfMeterProEnabled(placement = "estimate_dialog_paywall") {
            viewModelScope.launch {
                val scheduledTime = estimateRidingRepository.estimateScheduledTime.value
                // A scheduled estimate does not start from the current location.
                if (scheduledTime != null) {
                    ridingRepository.setNavigationCurrentLocation(null)
                }
                estimateRidingRepository.getEstimatedTrip(
                    dataStoreRepository.getSelectedFare() ?: return@launch
                )
                // The dialog is hidden only after getEstimatedTrip returns, so it stays on screen
                // while the estimate is fetched.
                isEstimateDialogVisible.value = false
            }
        }
    }

    /**
     * True when the user has entered anything in the dialog: a scheduled time or at least one
     * stop.
     */
    private fun hasSetEstimationDialogValues() =
        estimateRidingRepository.estimateScheduledTime.value != null ||
            ridingRepository.navigationStops.value.isNotEmpty()

    private fun showSaveAndEndDialog() {
        updateUiState { currentState ->
            currentState.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.save_and_end_trip,
                    messageRes = R.string.save_and_end_trip_message,
                    isDismissButtonVisible = true,
                    onConfirmButtonTapped = {
                        saveTripAndEnd()
                    },
                    confirmButtonStringRes = R.string.save,
                    isConfirmButtonVisible = true,
                    onDismissButtonTapped = {
                        dismissGeneralAlertDialog()
                    },
                    dismissButtonStringRes = R.string.cancel,
                    onDismissRequest = {
                        dismissGeneralAlertDialog()
                    },
                    testTag = "estimate_riding_save_and_end_dialog"
                )
            )
        }
    }

    /**
     * The dismiss button labelled discard opens the discard confirmation instead of discarding
     * right away. Tapping outside only closes the alert.
     */
    private fun showSaveOrDiscardDialog() {
        updateUiState { currentState ->
            currentState.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.save_estimated_trip,
                    messageRes = R.string.save_estimated_trip_message,
                    isDismissButtonVisible = true,
                    onConfirmButtonTapped = {
                        saveTripAndEnd()
                    },
                    confirmButtonStringRes = R.string.save,
                    isConfirmButtonVisible = true,
                    onDismissButtonTapped = {
                        showDiscardConfirmationDialog()
                    },
                    dismissButtonStringRes = R.string.discard_changes,
                    onDismissRequest = {
                        dismissGeneralAlertDialog()
                    },
                    testTag = "estimate_riding_save_or_discard_dialog"
                )
            )
        }
    }

    internal fun showDiscardConfirmationDialog() {
        // Confirming navigates back and then clears the estimate repository. Because Factory takes
        // the repository from getInstance, the cleared state is what the next estimate sheet
        // starts from.
        updateUiState { currentState ->
            currentState.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.discard_estimated_trip,
                    messageRes = R.string.discard_estimated_trip_message,
                    isConfirmButtonDestructive = true,
                    isDismissButtonVisible = true,
                    onConfirmButtonTapped = {
                        navigateBack()
                        estimateRidingRepository.resetRepository()
                    },
                    confirmButtonStringRes = R.string.discard,
                    isConfirmButtonVisible = true,
                    onDismissButtonTapped = {
                        dismissGeneralAlertDialog()
                    },
                    dismissButtonStringRes = R.string.cancel,
                    onDismissRequest = {
                        dismissGeneralAlertDialog()
                    },
                    testTag = "estimate_riding_discard_confirmation_dialog"
                )
            )
        }
    }

    /**
     * On a null trip id the alert is left open and a toast is shown, so the user can try saving
     * again. On success the alert closes, the trip-options route opens in estimate mode and the
     * repository is reset.
     */
    internal fun saveTripAndEnd() {
        viewModelScope.launch {
            val tripId = estimateRidingRepository.saveEstimatedTrip()
            if (tripId != null) {
                dismissGeneralAlertDialog()
                navigateToRoute(
                    TripOptionsScreenRoute(
                        tripId,
                        true,
                        RidingMode.ESTIMATE
                    )
                )
                estimateRidingRepository.resetRepository()
            } else {
                sendToast(R.string.error_getting_estimate)
            }
        }
    }

    /**
     * Fills the base class's durationMs and distanceMeters from the current estimate, and puts
     * them back to zero when there is none.
     */
    private fun observeTimeAndDistance() {
        combine(
            estimateRidingRepository.estimatedTrip,
            dataStoreRepository.userPreferencesFlow
        ) { estimate, userPreferences ->
            if (estimate == null) {
                durationMs.value = 0L
                distanceMeters.value = 0f
                return@combine
            }
            // Each field is tried in turn: estimated_duration, then duration, then
            // duration_seconds, then zero. The value is in seconds, so 90 becomes 90000 ms below.
            val estimateSeconds = estimate.trip_preview.estimated_duration?.toLong()
                ?: estimate.trip_preview.duration?.toLong()
                ?: estimate.trip_preview.duration_seconds?.toLong()
                ?: 0L
            // Distance uses the same order of fields, and a result that is zero or negative is
            // stored as 0.
            val estimateMeters = estimate.trip_preview.estimated_distance?.toFloat()
                ?: estimate.trip_preview.distance?.toFloat()
                ?: estimate.trip_preview.distance_meters?.toFloat()
                ?: 0f
            durationMs.value = estimateSeconds * 1000L
            distanceMeters.value = estimateMeters.takeIf { it > 0f } ?: 0f
        }.launchIn(viewModelScope)
    }

    /**
     * create ignores modelClass and always builds this view model from the shared repository
     * instances. The unchecked cast only succeeds when this class is the one requested.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EstimateRidingSheetViewModel(
                EstimateRidingRepository.getInstance(),
                PlaceHistoryItemRepository.getInstance(),
                SubscriptionRepository.getInstance(),
                StartRideRepository.getInstance()
            ) as T
        }
    }
}
