/*
 * Drives the screen for a ride in progress. The init block merges ten flows from the riding,
 * subscription, preference and currency sources into one RidingUiState rebuild. A second collector
 * turns a completed trip into a one-off navigation effect. User actions pass on to
 * RidingRepository or NavigationManager, open a setting or alert dialog through updateUiState, or
 * emit a RidingViewEffect for the screen to act on. Ending a ride takes two dialogs, and
 * showNavigationDialog must store a destination before onNavigationOptionConfirmed can hand it to
 * an outside app.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Map
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.deprecated.oldmeterridescreen.CostUtils
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.ridingv2.NavigationManager

/**
 * The repositories come in through the constructor so Factory can pass in singletons.
 * dataStoreRepository and subscriptionRepository go to BaseViewModel and are also read in init,
 * while the other three are kept as fields.
 */
class RidingViewModel(
    private val ridingRepository: RidingRepository,
    dataStoreRepository: DataStoreRepository,
    private val currencyRepository: CurrencyRepository,
    subscriptionRepository: SubscriptionRepository,
    private val navigationManager: NavigationManager,
) : BaseViewModel<RidingUiState>(
        RidingUiState(),
        dataStoreRepository = dataStoreRepository,
        subscriptionRepository = subscriptionRepository,
    ) {
    override val testTag = "riding"

    /**
     * Null meter updates are dropped here. Each update that passes carries the formatted total,
     * time, distance, wait cost, distance cost and time cost that the rebuild copies into state.
     */
    private val updateScreenEvent = ridingRepository.updateMeterViewEvent.filterNotNull()

    /**
     * Kept as a flow. Init drops null values before it reads selectedFare.
     */
    private val rideService = ridingRepository.rideService

    /**
     * Held in Compose snapshot state and set only inside the gated block of showNavigationDialog.
     * It is read with checkNotNull when an outside app is confirmed, so confirming before any
     * destination was picked throws IllegalStateException.
     */
    private var selectedLocationForNav by mutableStateOf<NavigationDestination?>(null)

    /**
     * Once the in-app option sets this to true, nothing sets it back to false. Every later rebuild
     * then keeps isShowingNavigationMap true, even when defaultToNavigation is off.
     */
    private var isInAppGuidanceSelected = false

    init {
        // The two snapshotFlow sources turn Compose state held by the repository into flows, so a
        // change in GPS accuracy or in the wait interval also rebuilds the state. The lambda
        // builds from the latest value of each source.
        combine(
            subscriptionRepository.shouldDisableAdsFlow,
            subscriptionRepository.isMeterProEnabled,
            // 1. DATA SOURCES
            ridingRepository.locationList,
            rideService.filterNotNull(),
            updateScreenEvent.filterNotNull(),
            ridingRepository.midRideFees,
            dataStoreRepository.userPreferencesFlow,
            snapshotFlow { ridingRepository.currentGPSAccuracy },
            snapshotFlow { ridingRepository.currentWaitInterval },
            currencyRepository.currency,
        ) { shouldDisableAds,
            isMeterProEnabled,
            fareItems,
            service,
            event,
            midRideFees,
            preferences,
            currentAccuracy,
            currentWaitInterval,
            currency,
            ->

            val fare = service.selectedFare ?: return@combine

            // Calculate "Active Rate" logic
            val distInt = try {
                // Parses the display string with the NumberFormat of the default locale, so
                // "1,234.5" in an English locale gives 1234.5. Parsing stops at the first
                // character that is not part of a number, so a trailing unit is ignored. Text that
                // does not begin with a number throws, and the catch turns that into 0.
                java.text.NumberFormat.getInstance().parse(event.distance)?.toFloat() ?: 0f
            } catch (_: Exception) {
                0f
            }
            // The figure shown as perDistanceRate comes from the selected fare together with the
            // distance parsed above, not from a fixed fare field.
            val activeRate = CostUtils.getCurrentDistanceRate(fare, distInt)

            // Calculate Total Fees
            val totalFees = (midRideFees?.sumOf {
                // Each fee is converted from its own currency and unitAmount before the sum. A
                // null fee list counts as 0.0, and fare.safeRideFee is always added: fees that
                // convert to 2.0 and 3.5 plus a safe-ride fee of 1.0 give 6.5.
                CurrencyUtil.convertToDouble(it.currency, it.unitAmount)
            } ?: 0.0) + fare.safeRideFee

            // copy keeps every field not listed below from the previous state, such as dispatch
            // and the dialog fields, so the rebuild does not close open dialogs.
            updateUiState {
                // Determine GPS Visuals
                val gpsIcon = if (currentAccuracy != null &&
                    currentAccuracy <= preferences.gpsAccuracyThreshold
                ) {
                    Icons.Default.GpsFixed
                } else {
                    Icons.Default.GpsOff
                }

                // Uses the same comparison as the icon to pick the waiting or reached text. With
                // no reading there is no text, and hasSubtitle3 below is false as well.
                val gpsWrapper = if (currentAccuracy != null) {
                    if (currentAccuracy <= preferences.gpsAccuracyThreshold) {
                        StringWrapper.fromResource(
                            R.string.current_accuracy_threshold,
                            currentAccuracy,
                            preferences.gpsAccuracyThreshold,
                        )
                    } else {
                        StringWrapper.fromResource(
                            R.string.current_accuracy_threshold_waiting,
                            currentAccuracy,
                            preferences.gpsAccuracyThreshold,
                        )
                    }
                } else {
                    null
                }

                // An active wait interval makes the resume button visible and hides the close
                // icon. The two flags are always opposite.
                it.copy(
                    isShowingNavigationMap = isInAppGuidanceSelected || preferences.defaultToNavigation,
                    locationList = fareItems.orEmpty().filterNotNull(),
                    isMetric = fare.metric,
                    bottomSheetPeekHeight = when {
                        // Order matters here: navigation mode wins over the ad setting. With
                        // defaultToNavigation on, the height is 120 whether or not ads are
                        // disabled. Otherwise it is 200 without ads and 250 with ads.
                        preferences.defaultToNavigation -> 120
                        shouldDisableAds -> 200
                        else -> 250
                    },
                    totalCost = event.totalCost,
                    isResumeRideButtonVisible = currentWaitInterval != null,
                    isCloseIconVisible = currentWaitInterval == null,
                    isBannerAdVisible = !shouldDisableAds,
                    rideTime = event.time,
                    perMinuteRate = CurrencyUtil.formatAmount(fare.minuteRate.toDouble(), currency.currencyCode),
                    rideDistance = event.distance,
                    perDistanceRate = CurrencyUtil.formatAmount(
                        activeRate.toDouble(),
                        currency.currencyCode,
                    ),
                    perDistanceLabel = if (fare.metric) R.string.per_km else R.string.per_mi,

                    // List items
                    waitTimeListItem = ListItemState(
                        title =
                        (
                            if (currentWaitInterval != null) {
                                // While a wait interval is active, this row reads as the resume
                                // control, matching the branch in onWaitTimeClicked.
                                StringWrapper.fromResource(
                                    R.string.click_to_resume_trip,
                                )
                            } else {
                                StringWrapper.fromResource(R.string.click_to_start_wait_time)
                            }
                        ),
                        icon = Icons.Default.HourglassEmpty, // Icon for Hourglass
                        subtitle = StringWrapper.fromResource(R.string.wait_time),
                        subtitle2 = StringWrapper.fromString(event.waitCost),
                        isActionable = true,
                        isSettings = true,
                    ),
                    gpsAccuracyListItem = ListItemState(
                        title = StringWrapper.fromResource(R.string.click_to_edit),
                        icon = gpsIcon, // Use the icon determined above
                        subtitle = StringWrapper.fromResource(R.string.gps_accuracy_radius),
                        subtitle2 = gpsWrapper,
                        subtitle3 = "${preferences.gpsAccuracyThreshold}m",
                        hasSubtitle3 = currentAccuracy != null,
                        isActionable = true,
                    ),
                    surgeListItem = ListItemState(
                        title =
                        (
                            if (isMeterProEnabled) {
                                // Users without pro see an upgrade prompt on the surge row.
                                // onSurgeClicked sends the tap through the pro check.
                                StringWrapper.fromResource(
                                    R.string.click_to_edit,
                                )
                            } else {
                                StringWrapper.fromResource(R.string.click_to_upgrade)
                            }
                        ),
                        icon = Icons.Default.Bolt, // Icon for Bolt/Lightning
                        subtitle = StringWrapper.fromResource(R.string.rate_multiplier),
                        subtitle3 = Utils.format2Decimals(preferences.surgeGlobalMultiplier),
                        isActionable = true,
                    ),
                    baseFareListItem = ListItemState(
                        icon = Icons.Default.AttachMoney, // Icon for Money
                        subtitle = StringWrapper.fromResource(R.string.base_fare),
                        subtitle3 = CurrencyUtil.formatAmount(fare.base.toDouble(), currency.currencyCode),
                    ),
                    distanceListItem = ListItemState(
                        icon = Icons.Default.Map, // Icon for Distance
                        subtitle = StringWrapper.fromResource(R.string.distance),
                        subtitle3 = event.distanceCost,
                    ),
                    timeListItem = ListItemState(
                        icon = Icons.Default.AccessTime, // Icon for Time
                        subtitle = StringWrapper.fromResource(R.string.time),
                        subtitle3 = event.timeCost,
                    ),
                    feesListItem = ListItemState(
                        title = StringWrapper.fromResource(R.string.click_to_edit),
                        icon = Icons.Default.AddCircle, // Icon for Add/Fees
                        subtitle = StringWrapper.fromResource(R.string.extras_and_tolls),
                        subtitle3 = CurrencyUtil.formatAmount(totalFees, currency.currencyCode),
                        isActionable = true,
                    ),
                )
            }
        }.launchIn(viewModelScope)

        // --- One-Off Side Effects (Navigation) ---
        ridingRepository.showCompletedTrip.onEach { completedTrip ->
            completedTrip?.let {
                // A remote flag, read for each completed trip, chooses between the post-trip flow
                // and the receipt. Both effects get the trip's client_id, and a null trip emits
                // nothing.
                if (remoteConfigRepository.getBoolean("android_enable_post_trip_flow")) {
                    sendViewEffect(RidingViewEffect.ShowPostTripFlow(it.client_id))
                } else {
                    sendViewEffect(RidingViewEffect.ShowReceiptScreen(it.client_id))
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Reached from the confirm button of the end-ride confirmation dialog. It closes all dialogs,
     * logs the event and stops navigation before the ride itself, then tells the screen to clear
     * navigation.
     */
    fun stopService() {
        onDismissDialog()
        analyticsRepository.track("stop_ride_through_dialog")
        // 1. Stop any active navigation
        navigationManager.stopNavigation()

        // 2. Tell Repository to stop the ride
        ridingRepository.stopService()

        sendViewEffect(RidingViewEffect.ClearNavigation)
    }

    // Action: User clicked the floating destination button
    fun onFloatingActionDestinationClicked() {
        sendViewEffect(RidingViewEffect.LaunchPlacesAutocomplete)
    }

    fun onGuidanceUsed() {
        ridingRepository.onGuidanceUsed()
    }

    /**
     * Not gated itself, unlike pauseTrip. It is also called from inside the gated block of
     * onWaitTimeClicked.
     */
    fun resumeTrip() {
        ridingRepository.resumeTrip()
    }

    /**
     * Pausing goes through executeIfMeterProEnabled with its own placement tag, as do the wait,
     * GPS, surge and navigation actions.
     */
    fun pauseTrip() {
        executeIfMeterProEnabled(placement = "pause_trip_paywall") {
            ridingRepository.pauseTrip()
        }
    }

    /**
     * Stored only in UI state. The rebuild in init copies from the current state, so it keeps this
     * value.
     */
    fun setDispatch(dispatch: Dispatch?) {
        updateUiState { it.copy(dispatch = dispatch) }
    }

    /**
     * The close icon and the back press, through onBackNavigation, open the same pause-or-end
     * dialog.
     */
    fun onCloseIconTapped() {
        showPauseOrEndDialog()
    }

    /**
     * Dismisses first, so the pause-or-end dialog closes whether or not the gated block of
     * pauseTrip runs.
     */
    fun onPauseRideFromDialog() {
        onDismissDialog()
        pauseTrip()
    }

    /**
     * The destination is stored before the dialog opens, so a later choice of an outside app has a
     * target to pass on.
     */
    fun showNavigationDialog(destination: NavigationDestination) {
        executeIfMeterProEnabled(placement = "navigation_paywall") {
            selectedLocationForNav = destination
            updateUiState { it.copy(isNavigationDialogVisible = true) }
        }
    }

    override fun onBackNavigation() {
        showPauseOrEndDialog()
    }

    /**
     * The in-app choice sets the sticky flag and shows the map at once, without waiting for the
     * next rebuild. Any other app gets the stored destination through an effect, and this method
     * does not clear isNavigationDialogVisible.
     */
    fun onNavigationOptionConfirmed(option: NavigationApp) {
        viewModelScope.launch {
            if (option == NavigationApp.METER) {
                isInAppGuidanceSelected = true
                updateUiState { it.copy(isShowingNavigationMap = true) }
            } else {
                sendViewEffect(
                    RidingViewEffect.StartGuidanceWithNavApp(
                        option,
                        checkNotNull(selectedLocationForNav),
                    ),
                )
            }
        }
    }

    // --- UI Actions ---

    fun onAddFeesClicked() {
        // Sends no trip id and marks the trip as ongoing.
        sendViewEffect(RidingViewEffect.ShowAddFeesScreen(tripId = null, isOngoingTrip = true))
    }

    /**
     * The same row works as a toggle. With a wait interval active it resumes the trip; otherwise
     * it opens the start-wait setting dialog. Both branches sit behind the pro check.
     */
    fun onWaitTimeClicked() {
        executeIfMeterProEnabled(placement = "wait_time_paywall") {
            if (ridingRepository.currentWaitInterval != null) {
                // Resuming
                resumeTrip()
            } else {
                // Starting: Show options dialog
                updateUiState { it.copy(settingDialog = RidingOptionDialog.START_WAIT_TIME) }
            }
        }
    }

    /**
     * Starts the wait interval in the repository. The rebuild then sees currentWaitInterval
     * through its snapshotFlow and switches the row and buttons to resume mode.
     */
    fun onWaitTimeConfirmed() {
        ridingRepository.startWaitTime()
    }

    fun onGPSAccuracyClicked() {
        executeIfMeterProEnabled(placement = "gps_accuracy_paywall") {
            updateUiState { it.copy(settingDialog = RidingOptionDialog.GPS_ACCURACY) }
        }
    }

    fun onSurgeClicked() {
        executeIfMeterProEnabled(placement = "surge_paywall") {
            updateUiState { it.copy(settingDialog = RidingOptionDialog.SURGE) }
        }
    }

    /**
     * Confirm leads to a second, confirming dialog rather than ending the ride at once. The
     * dismiss button pauses the ride instead, and a dismiss request only closes the dialog.
     */
    private fun showPauseOrEndDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    R.string.would_you_like_to_end_or_pause_ride,
                    testTag = "riding_pause_or_end_ride_dialog",
                    isConfirmButtonVisible = true,
                    isDismissButtonVisible = true,
                    onDismissRequest = this@RidingViewModel::onDismissDialog,
                    onConfirmButtonTapped = this@RidingViewModel::showConfirmEndDialog,
                    confirmButtonStringRes = R.string.end_ride,
                    onDismissButtonTapped = this@RidingViewModel::onPauseRideFromDialog,
                    dismissButtonStringRes = R.string.pause_ride,
                ),
            )
        }
    }

    /**
     * Only the confirm button of this dialog calls stopService; cancel and a dismiss request just
     * close it. The analytics event is logged after the state update.
     */
    private fun showConfirmEndDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    R.string.end_ride,
                    R.string.end_ride_confirmation,
                    testTag = "riding_end_ride_confirmation_dialog",
                    isConfirmButtonVisible = true,
                    isDismissButtonVisible = true,
                    onDismissRequest = this@RidingViewModel::onDismissDialog,
                    onConfirmButtonTapped = this@RidingViewModel::stopService,
                    confirmButtonStringRes = R.string.end_ride,
                    onDismissButtonTapped = this@RidingViewModel::onDismissDialog,
                    dismissButtonStringRes = R.string.cancel,
                ),
            )
        }
        analyticsRepository.track("request_end_ride_dialog")
    }

    /**
     * Resets all three dialog fields at once, so every dialog path can share this one handler.
     */
    fun onDismissDialog() {
        updateUiState { it.copy(settingDialog = RidingOptionDialog.NONE, generalAlertDialog = null, isNavigationDialogVisible = false) }
    }

    // --- Effects ---
    sealed class RidingViewEffect : BaseViewEffect() {
        class ShowPostTripFlow(val tripId: String) : RidingViewEffect()
        data object ClearNavigation : RidingViewEffect()
        data object LaunchPlacesAutocomplete : RidingViewEffect()
        class ShowReceiptScreen(
            val tripId: String,
        ) : RidingViewEffect()

        /**
         * isOngoingTrip is private, so code that receives the effect can read only tripId.
         */
        class ShowAddFeesScreen(val tripId: String?, private val isOngoingTrip: Boolean) : RidingViewEffect()
        /**
         * Built only in onNavigationOptionConfirmed, for apps other than METER.
         */
        class StartGuidanceWithNavApp(
            val option: NavigationApp,
            val selectedNavigationDestination: NavigationDestination,
        ) : RidingViewEffect()
    }

    /**
     * Ignores modelClass and always builds a RidingViewModel from singletons. The unchecked cast
     * holds only when a RidingViewModel is the type asked for.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RidingViewModel(
                RidingRepository.instance,
                DataStoreRepository.getInstance(),
                CurrencyRepository.getInstance(),
                SubscriptionRepository.getInstance(),
                NavigationManager.getInstance(),
            ) as T
        }
    }
}
