/*
 * Carries everything the tip screen renders, and its defaults describe a loaded screen with no
 * alert, no options, no subtitle and the custom tip dialog closed.
 */
package midanix.ridemeter.screens.base.tipoptions

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState

/**
 * As a data class it is changed through copy. currentTipAmount is private, so nothing outside
 * reads it, yet it still counts in equals and hashCode.
 */
data class TipOptionsUiStateData(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    val tipOptions: List<ButtonState> = emptyList(),
    val tipSubtitle: StringWrapper? = null,
    val formattedTipAmount: String? = null,
    private val currentTipAmount: Float? = null,
    val isTipFinalized: Boolean = false,
    val isCustomTipDialogVisible: Boolean = false,
    val customTipAmountMinorUnits: Long = 0L,
) : BaseUiState
