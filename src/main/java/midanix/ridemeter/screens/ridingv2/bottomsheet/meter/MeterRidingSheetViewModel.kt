/*
 * Builds the bottom-sheet UI state for a metered ride and handles its option and button taps.
 * initialize merges eight flows into one callback: ride data, the selected fare, mid-ride fees,
 * user preferences, pause state, wait state, navigation activity and GPS accuracy. That callback
 * derives the cost, wait and fee displays plus the option and CTA lists and writes them through
 * updateUiState. Taps open confirmation dialogs stored in that same UI state, and confirmed
 * actions call MeterRidingRepository or send view effects. The wait-time rate cached by the
 * callback is read later by the start-wait dialog, so that dialog shows the rate from the most
 * recent emission.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.meter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.time.TimeValue
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.logging.SentryFeatureTracking
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.PlaceHistoryItemRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.button.ButtonTextSize
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.RideData
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2
import midanix.ridemeter.screens.ridingv2.RidingViewEffect
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetUiState
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewEffect

class MeterRidingSheetViewModel(
    ridingRepository: RidingRepositoryV2,
    placeHistoryItemRepository: PlaceHistoryItemRepository,
    subscriptionRepository: SubscriptionRepository,
    private val currencyRepository: CurrencyRepository
) : RidingSheetViewModel(ridingRepository, placeHistoryItemRepository, subscriptionRepository) {

    /**
     * Wait-time rate in minor units. It starts at 50 and every combined emission replaces it with
     * the preference value, or 0 when that is null, so showStartWaitTimeConfirmationDialog always
     * shows the rate left by the last emission.
     */
    private var currentWaitTimeRateMinorUnits: Long = 50L

    override val testTag = "meter_riding_sheet"

    /**
     * Casts on every access. Factory supplies MeterRidingRepository.getInstance(), so the cast
     * holds there; any other RidingRepositoryV2 passed in would throw ClassCastException on the
     * first use.
     */
    private val meterRidingRepository: MeterRidingRepository
        get() = ridingRepository as MeterRidingRepository

    override fun initialize() {
        super.initialize()
        
        // Combine all data sources into a single state update
        combine(
            meterRidingRepository.rideData,
            dataStoreRepository.userPreferencesFlow.map { it.selectedFare },
            meterRidingRepository.midRideFees,
            dataStoreRepository.userPreferencesFlow,
            snapshotFlow { meterRidingRepository.isPaused },
            meterRidingRepository.isWaiting,
            ridingRepository.isNavigationActive,
            meterRidingRepository.currentGPSAccuracy
        ) { rideData, selectedFare, midRideFees, userPrefs, isPaused, isWaiting, isNavigationActive, currentGPSAccuracy ->
            currentWaitTimeRateMinorUnits = userPrefs.waitTimeRateMinorUnits ?: 0L
            // Writes the base class's duration and distance holders, falling back to 0 when no
            // ride data has arrived yet.
            durationMs.value = rideData?.timeMs ?: 0L
            distanceMeters.value = rideData?.distanceMeters ?: 0f

            // The sheet is flagged stale whenever navigation is not active, whatever the ride data
            // says.
            val isStale = !isNavigationActive

            // totalCostAmount is treated as major units here. Without a fare currency, or when
            // fromMajorUnits returns null, the title becomes an empty string rather than null.
            val primaryCostDisplay = if (selectedFare != null && selectedFare.currencyCode != null) {
                CurrencyAmount.fromMajorUnits(rideData?.totalCostAmount?.toDouble() ?: 0.0, selectedFare.currencyCode!!)?.format() ?: ""
            } else ""
            
            val currencyCode = selectedFare?.currencyCode
            // A null ride counts as zero wait time, so the display is still produced before the
            // ride starts.
            val waitTimeDisplay = TimeValue(rideData?.totalWaitTimeMs ?: 0L).format()
            // Unlike the title, the wait cost becomes null without a currency, and
            // totalWaitCostMinorUnits is already in minor units, so the plain constructor is used.
            val waitCostDisplay = if (selectedFare != null && selectedFare.currencyCode != null) {
                CurrencyAmount(rideData?.totalWaitCostMinorUnits ?: 0L, selectedFare.currencyCode!!).format()
            } else null

            // The fee total combines the fare's ride fee, the fare's own fees and any fees added
            // mid-ride; see getFeesAmountInMinorUnits.
            val feesAmount = if (selectedFare != null && selectedFare.currencyCode != null) {
                val safeCurrency = selectedFare.currencyCode ?: "USD"
                CurrencyAmount(getFeesAmountInMinorUnits(selectedFare, midRideFees, safeCurrency), selectedFare.currencyCode!!)
            } else null

            // Surge comes from the global preference, not from the fare, so it shows even when no
            // fare is selected.
            val surgeMultiplier = userPrefs.surgeGlobalMultiplier
            val baseFareAmount = if (selectedFare != null && selectedFare.currencyCode != null) {
                // base is read as major units, the same way as the ride total in the title.
                CurrencyAmount.fromMajorUnits(selectedFare.base.toDouble(), selectedFare.currencyCode!!)
            } else null

            // One state update per emission. The option and CTA lists are rebuilt each time, so
            // their click lambdas always capture the latest pause and wait flags.
            updateUiState {
                it.copy(
                    title = StringWrapper.fromString(primaryCostDisplay),
                    formattedWaitTime = waitTimeDisplay,
                    formattedWaitCost = waitCostDisplay,
                    isWaiting = isWaiting,
                    isStale = isStale,
                    fareCurrencyCode = currencyCode,
                    optionItems = getOptionItems(
                        feesAmount = feesAmount,
                        surgeMultiplier = surgeMultiplier,
                        baseFareAmount = baseFareAmount,
                        gpsAccuracyThreshold = userPrefs.gpsAccuracyThreshold,
                        currentGpsAccuracy = currentGPSAccuracy
                    ),
                    ctaButtons = getCtaButtons(isPaused, isWaiting, rideData, selectedFare),
                    showBottomOptions = true
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Starts from the integer CurrencyUtil.convertToInteger returns for safeRideFee, then adds
     * each unitAmount as though it were already in minor units. Example: a ride fee converting to
     * 150, fare fees [100] and mid-ride fees [25, 25] give 300. Null lists count as empty.
     */
    private fun getFeesAmountInMinorUnits(
        fare: Fare, midRideFees: List<FeeLineItem>?,
        currencyCode: String
    ): Long {
        var feesCents = CurrencyUtil.convertToInteger(currencyCode, fare.safeRideFee).toLong()
        fare.fees.orEmpty().forEach { feesCents += it.unitAmount }
        midRideFees.orEmpty().forEach { feesCents += it.unitAmount }
        return feesCents
    }

    /**
     * Back navigation never leaves the ride directly; it asks for end-ride confirmation, just like
     * the close button.
     */
    override fun onBackNavigation() {
        showConfirmEndDialog()
    }

    private fun getOptionItems(
        feesAmount: CurrencyAmount?,
        surgeMultiplier: Float,
        baseFareAmount: CurrencyAmount?,
        gpsAccuracyThreshold: Int,
        currentGpsAccuracy: Float?
    ): List<OptionItemState> {
        // Always returns these five items in this order, all enabled; entries that lack a currency
        // or a GPS reading just carry null values.
        return listOf(
            OptionItemState(
                type = OptionItemType.FEES,
                valueCurrency = feesAmount,
                isEnabled = true,
            ),
            OptionItemState(
                type = OptionItemType.SURGE,
                valueLabel = StringWrapper.fromString("${Utils.format2Decimals(surgeMultiplier)}x"),
                isEnabled = true,
            ),
            OptionItemState(
                type = OptionItemType.GPS_ACCURACY,
                valueLabel = currentGpsAccuracy?.toInt()?.let { accuracyInt ->
                    if (accuracyInt <= gpsAccuracyThreshold) {
                        // The value label compares the truncated integer, but the icon and label
                        // below compare the raw float. With threshold 10 and accuracy 10.4, the
                        // value uses gps_accuracy_value_meters with 10, while the icon is
                        // LocationSearching with the acquiring label. A null accuracy gives no
                        // value label and the searching icon.
                        StringWrapper.fromResource(R.string.gps_accuracy_value_meters, accuracyInt)
                    } else {
                        StringWrapper.fromResource(R.string.gps_accuracy_target_value, accuracyInt, gpsAccuracyThreshold)
                    }
                },
                iconOverride = IconWrapper.Vector(
                    if (currentGpsAccuracy != null && currentGpsAccuracy <= gpsAccuracyThreshold) Icons.Default.GpsFixed
                    else Icons.Default.LocationSearching
                ),
                labelOverride = StringWrapper.fromResource(
                    if (currentGpsAccuracy != null && currentGpsAccuracy <= gpsAccuracyThreshold) R.string.gps_accuracy_label
                    else R.string.gps_acquiring_label
                ),
                isEnabled = true,
            ),
            OptionItemState(
                type = OptionItemType.BASE_FARE,
                valueCurrency = baseFareAmount,
                isEnabled = true,
            ),
            OptionItemState(
                type = OptionItemType.NAVIGATION_SETTINGS,
                isEnabled = true,
            )
        )
    }

    /**
     * Every handled type is tracked first. Fees, surge and GPS accuracy then run only through
     * executeIfMeterProEnabled with their own paywall placement. Base fare only tracks the tap,
     * and unlisted types are ignored.
     */
    override fun onOptionItemClicked(optionType: OptionItemType) {
        when (optionType) {
            OptionItemType.FEES -> {
                analyticsRepository.track("meter_riding_fees_clicked")
                executeIfMeterProEnabled(placement = "add_fees_paywall") {
                    // Opens the fee editor in meter mode; the null first argument is passed as is.
                    navigateToRoute(AddFeesScreenRoute(null, RidingMode.METER))
                }
            }
            OptionItemType.SURGE -> {
                analyticsRepository.track("meter_riding_surge_clicked")
                executeIfMeterProEnabled(placement = "surge_paywall") {
                    // The surge dialog is shown by setting ridingOptionDialog in the UI state; it
                    // is not opened directly.
                    updateUiState {
                        it.copy(
                            ridingOptionDialog = RidingOptionDialog.SURGE
                        )
                    }
                }
            }
            OptionItemType.GPS_ACCURACY -> {
                analyticsRepository.track("meter_riding_gps_accuracy_clicked")
                // Same pattern as surge: it sits behind the Pro check and shows through
                // ridingOptionDialog.
                executeIfMeterProEnabled(placement = "gps_accuracy_paywall") {
                    updateUiState {
                        it.copy(
                            ridingOptionDialog = RidingOptionDialog.GPS_ACCURACY
                        )
                    }
                }
            }
            OptionItemType.BASE_FARE -> {
                analyticsRepository.track("meter_riding_base_fare_clicked")
            }
            OptionItemType.NAVIGATION_SETTINGS -> {
                analyticsRepository.track("meter_riding_navigation_settings_clicked")
                // Not paywalled; the base class handles it.
                onNavigationSettingsClicked()
            }
            else -> {}
        }
    }

    /**
     * Three buttons: wait, pause/resume and end. Waiting counts as paused for the middle button.
     * With isWaiting true and isPaused false it shows PlayArrow in Primary style, and a tap calls
     * onResumeClicked.
     */
    private fun getCtaButtons(
        isPaused: Boolean,
        isWaiting: Boolean,
        rideData: RideData?,
        fare: Fare?
    ): List<ButtonState> {
        return listOf(
            ButtonState(
                testTag = "wait_time_button",
                text = StringWrapper.fromResource(if (isWaiting) R.string.stop_waiting else R.string.wait),
                style = MeterButtonStyle.Secondary,
                textSize = ButtonTextSize.LARGE,
                isEnabled = true,
                maxLines = 2,
                isLoading = false,
                onClick = { onWaitTimeClicked() }
            ),
            ButtonState(
                testTag = "pause_resume_button",
                text = StringWrapper.fromString(""),
                icon = if (isPaused || isWaiting) IconWrapper.fromVector(Icons.Default.PlayArrow) else IconWrapper.fromVector(
                    Icons.Default.Pause
                ),
                style = if (isPaused || isWaiting) MeterButtonStyle.Primary else MeterButtonStyle.Secondary,
                textSize = ButtonTextSize.LARGE,
                maxLines = 0,
                onClick = { if (isPaused || isWaiting) onResumeClicked() else onPauseClicked() }
            ),
            ButtonState(
                testTag = "end_ride_button",
                text = StringWrapper.fromString(""),
                icon = IconWrapper.fromVector(Icons.Default.Close),
                style = MeterButtonStyle.Destructive,
                textSize = ButtonTextSize.LARGE,
                maxLines = 0,
                onClick = { onEndRideClicked() }
            )
        )
    }

    /**
     * Reads isWaiting.value at tap time instead of the captured flag. A running wait stops at
     * once, while starting one first needs confirmation, and both paths are behind the Pro check.
     */
    private fun onWaitTimeClicked() {
        analyticsRepository.track("meter_riding_wait_time_clicked")
        executeIfMeterProEnabled(placement = "wait_time_paywall") {
            if (meterRidingRepository.isWaiting.value) {
                meterRidingRepository.maybeStopWaitTime()
            } else {
                showStartWaitTimeConfirmationDialog()
            }
        }
    }

    /**
     * Launched as a coroutine because it awaits the first preferences emission to get the fare
     * currency. When no fare currency exists it falls back to currencyRepository's currency. The
     * rate comes from the cached field, not from these preferences.
     */
    private fun showStartWaitTimeConfirmationDialog() {
        viewModelScope.launch {
            val userPrefs = dataStoreRepository.userPreferencesFlow.first()
            val selectedFare = userPrefs.selectedFare
            val rateMinor = currentWaitTimeRateMinorUnits
            val currencyAmount = CurrencyAmount(
                rateMinor,
                selectedFare?.currencyCode ?: currencyRepository.currency.value.currencyCode
            )

            updateUiState {
                it.copy(
                    generalAlertDialog = GeneralAlertDialog(
                        titleRes = R.string.start_wait_time_question,
                        messageRes = R.string.start_wait_time_at_rate,
                        messageArgs = listOf(currencyAmount.format()),
                        isConfirmButtonVisible = true,
                        confirmButtonStringRes = R.string.start,
                        onConfirmButtonTapped = {
                            onWaitTimeConfirmed()
                            dismissGeneralAlertDialog()
                        },
                        isDismissButtonVisible = true,
                        dismissButtonStringRes = R.string.edit_fee,
                        onDismissButtonTapped = {
                            dismissGeneralAlertDialog()
                            updateUiState {
                                // The dismiss button, labelled as a fee edit, closes this alert
                                // and then opens the start-wait option dialog so the rate can be
                                // changed.
                                it.copy(ridingOptionDialog = RidingOptionDialog.START_WAIT_TIME)
                            }
                        },
                        onDismissRequest = { dismissGeneralAlertDialog() },
                        testTag = "meter_riding_wait_time_confirmation_dialog"
                    )
                )
            }
        }
    }

    /**
     * Public, so a caller can start waiting without the confirmation alert.
     */
    fun onWaitTimeConfirmed() {
        meterRidingRepository.startWaitTime()
    }

    /**
     * Pausing needs confirmation, but resuming in onResumeClicked takes effect at once.
     */
    private fun onPauseClicked() {
        analyticsRepository.track("meter_riding_pause_clicked")
        showConfirmPauseDialog()
    }

    private fun onResumeClicked() {
        analyticsRepository.track("meter_riding_resume_clicked")
        // Also used while waiting, since the middle button routes there whenever isWaiting is
        // true.
        meterRidingRepository.resumeTrip()
    }

    /**
     * On confirm, the usage is recorded in Sentry and the trip is paused before the alert is
     * dismissed.
     */
    private fun showConfirmPauseDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.pause_ride,
                    messageRes = R.string.are_you_sure_you_want_to_pause_trip,
                    isConfirmButtonVisible = true,
                    confirmButtonStringRes = R.string.pause_ride,
                    onConfirmButtonTapped = {
                        SentryFeatureTracking.trackRidingScreenV2Usage("pause_trip_confirmed")
                        meterRidingRepository.pauseTrip()
                        dismissGeneralAlertDialog()
                    },
                    isDismissButtonVisible = true,
                    dismissButtonStringRes = R.string.cancel,
                    onDismissButtonTapped = { dismissGeneralAlertDialog() },
                    onDismissRequest = { dismissGeneralAlertDialog() },
                    testTag = "meter_riding_pause_confirmation_dialog"
                )
            )
        }
        // Tracked when the dialog is requested, whether or not the user later confirms.
        analyticsRepository.track("request_pause_ride_dialog")
    }

    private fun onEndRideClicked() {
        analyticsRepository.track("meter_riding_end_ride_clicked")
        showConfirmEndDialog()
    }

    /**
     * Shared by the close button and back navigation; the confirm button is styled as destructive.
     */
    private fun showConfirmEndDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.end_ride,
                    messageRes = R.string.end_ride_confirmation,
                    isConfirmButtonVisible = true,
                    isConfirmButtonDestructive = true,
                    confirmButtonStringRes = R.string.end_ride,
                    onConfirmButtonTapped = { endRide() },
                    isDismissButtonVisible = true,
                    dismissButtonStringRes = R.string.cancel,
                    onDismissButtonTapped = { dismissGeneralAlertDialog() },
                    onDismissRequest = { dismissGeneralAlertDialog() },
                    testTag = "meter_riding_end_confirmation_dialog"
                )
            )
        }
        // Like the pause dialog, this records the request, not the outcome.
        analyticsRepository.track("request_end_ride_dialog")
    }

    /**
     * Ends the ride only by signalling: it dismisses the alert, then emits effects to stop the GPS
     * service and the navigation guidance. Nothing here calls the repository, so the actual
     * shutdown depends on whoever receives these effects.
     */
    internal fun endRide() {
        dismissGeneralAlertDialog()
        sendViewEffect(RidingViewEffect.StopGpsService)
        sendViewEffect(SdkNavigationViewEffect.MeterNavStopGuidance)
    }

    /**
     * Meter rides always allow stop edits.
     */
    override fun canEditStops(): Boolean = true

    /**
     * Ignores modelClass and returns this type through an unchecked cast. Every instance gets the
     * repository singletons from getInstance, so sheets share their state.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MeterRidingSheetViewModel(
                ridingRepository = MeterRidingRepository.getInstance(),
                placeHistoryItemRepository = PlaceHistoryItemRepository.getInstance(),
                subscriptionRepository = SubscriptionRepository.getInstance(),
                currencyRepository = CurrencyRepository.getInstance()
            ) as T
        }
    }
}
