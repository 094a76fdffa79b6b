/*
 * Gathers everything the riding sheet shows into one immutable value: header and ride texts, stop
 * details, navigation controls, dialogs, option items and call-to-action buttons. Four properties
 * meet the BaseUiState contract, and the rest belong to this sheet alone. Every property has a
 * default, so RidingSheetUiState() on its own builds a complete starting state. Changes are made
 * with copy(...), naming only the altered fields and keeping the rest.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.riding.RidingOptionDialog

/**
 * Most optional content is nullable and starts as null. Two exceptions are ridingOptionDialog,
 * which starts at RidingOptionDialog.NONE, and cameraMode, which starts at CameraMode.OVERVIEW.
 * The lists start empty rather than null, and the loading state starts at SUCCESS. As a data
 * class, equality compares every field, so two states built with the same values count as equal.
 */
data class RidingSheetUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,

    // Bottom Sheet & UI Dimensions
    val bottomSheetPeekHeight: Int = 0,
    val isBannerAdVisible: Boolean = false,

    // Stop Management
    val stopCircleNumber: Int? = null,
    val stopCircleLabel: StringWrapper = StringWrapper.fromString(""),
    val addStopDialog: AddStopsDialog? = null,
    val stopsDialog: StopsDialog? = null,
    val nextStopTextButton: TextButtonState? = null,
    val stopsList: StopsList? = null,

    // Navigation Control Buttons
    val isNavigationActive: Boolean = false,
    val isNavCameraModeToggleVisible: Boolean = true,
    val cameraMode: CameraMode = CameraMode.OVERVIEW,
    val endNavigationTextButton: TextButtonState? = null,

    // Dialogs
    val ridingOptionDialog: RidingOptionDialog = RidingOptionDialog.NONE,
    val estimateRideDialog: EstimateRideDialog? = null,
    val fareSelectionDialog: FareSelectionDialog? = null,
    val overlayText: StringWrapper? = null,

    // Header & Ride Info Display
    val useMeterHeaderLayout: Boolean = false,
    val title: StringWrapper = StringWrapper.fromString(""),
    val subtitle: StringWrapper = StringWrapper.fromString(""),
    val headerRightText: StringWrapper? = null,
    val formattedScheduledRideTimeWithCost: String? = null,
    val formattedTime: String? = null,
    val formattedDistance: StringWrapper? = null,
    val formattedWaitTime: String? = null,
    val formattedWaitCost: String? = null,
    val isWaiting: Boolean = false,
    val isTimeAndDistanceRowVisible: Boolean = true,
    val isTitleFlashing: Boolean = false,
    val fareCurrencyCode: String? = null,
    val isStale: Boolean = false,
    val isLoading: Boolean = false,
    val showCost: Boolean = false,
    val showStartFromCurrentLocation: Boolean = false,

    // Scheduled rides: top content, cost details and the unassigned strip
    val showTopContent: Boolean = true,
    val stepDetails: StringWrapper? = null,
    val showErrorMessageStrip: Boolean = false,

    // Dynamic Content
    val showBottomOptions: Boolean = true,
    val optionItems: List<OptionItemState> = emptyList(),
    val ctaButtons: List<ButtonState> = emptyList()
) : BaseUiState
