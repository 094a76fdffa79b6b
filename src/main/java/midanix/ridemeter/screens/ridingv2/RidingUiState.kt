/*
 * Describes the riding screen's state, adding riding mode and GPS accuracy to BaseUiState's
 * loading, refresh, dialog and theme fields.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Every field has a default, so RidingUiState() alone yields a loaded, non-refreshing METER-mode
 * state with no dialog or GPS accuracy.
 */
data class RidingUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    val ridingMode: RidingMode = RidingMode.METER,
    val gpsAccuracy: StringWrapper? = null,
    val isGpsAccuracyError: Boolean = false
) : BaseUiState
