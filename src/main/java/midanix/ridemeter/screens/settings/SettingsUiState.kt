package midanix.ridemeter.screens.settings

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

/**
 * UI state for the Settings screen
 *
 * Each section is a pair of a title and the list items it contains.
 *
 * @property primaryLoadingState Loading state for the screen
 * @property isRefreshing Whether data is being refreshed
 * @property generalAlertDialog Alert dialog to show
 * @property isDarkTheme Current theme state
 * @property settingDialog Which settings dialog is currently shown
 */
data class SettingsUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,

    // Dialog state
    val settingDialog: SettingsDialogState = SettingsDialogState.NONE,
    // Section-based settings organization
    val profileSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val customerSupportSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val digitalPaymentsSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val settingsSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val meterProSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val actionsSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val aboutSection: Pair<StringWrapper, List<ListItemState>>? = null,
    val developerOptionsSection: Pair<StringWrapper, List<ListItemState>>? = null
) : BaseUiState
