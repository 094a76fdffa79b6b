package midanix.ridemeter.screens.base.uistate.component.tabrow

/**
 * UI state for tab row components.
 *
 * @property testTag Tag for testing the tab row
 * @property tabs The list of tabs to display
 * @property useScrollableTabRow Whether to use a scrollable tab row
 * @property isVisible Whether the tab row is visible
 * @property onTabChanged Callback when a tab is selected
 */
data class TabRowState(
    private val testTag: String,
    val tabs: List<TabState>,
    val useScrollableTabRow: Boolean = false,
    val isVisible: Boolean = true,
    val onTabChanged: ((TabState) -> Unit)? = null
)
