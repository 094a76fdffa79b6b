package midanix.ridemeter.screens.base.uistate.component.tabrow

import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * UI state for a single tab in a tab row.
 *
 * @property testTag Tag for testing the tab
 * @property text The text to display on the tab
 * @property isSelected Whether the tab is selected
 * @property onClick Callback when the tab is clicked
 */
data class TabState(
    override val testTag: String,
    val text: StringWrapper,
    val isSelected: Boolean = false,
    override val onClick: (() -> Unit)? = null
) : ComponentUiState
