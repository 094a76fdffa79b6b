/*
 * Screen state for SDK navigation: the BaseUiState fields, defaulting to success loading, not
 * refreshing, no dialog, unset theme and hidden, plus an Int for navigator audio guidance that
 * starts at 0.
 */
package midanix.ridemeter.screens.ridingv2.sdknavigation

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState

data class SdkNavigationUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,
    override val isVisible: Boolean = false,
    val navigatorAudioGuidance: Int = 0,
) : BaseUiState
