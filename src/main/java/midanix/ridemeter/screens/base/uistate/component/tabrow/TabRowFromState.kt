/*
 * Renders a row of tabs from a TabRowState, choosing a fixed or a scrollable Material 3 row and
 * filling either one with the same tab content. The highlighted tab is the first tab flagged as
 * selected. Each tab's click runs that tab's own analytics first. Only when the row has an
 * onTabChanged callback does it then track an entered_tab event keyed by that tab's test tag and
 * pass the tab to the callback. Hidden or empty rows draw nothing.
 */
package midanix.ridemeter.screens.base.uistate.component.tabrow

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import kotlin.ranges.coerceAtLeast
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Composable binding for [TabRowState]. Renders either a [TabRow] or
 * [ScrollableTabRow] depending on [TabRowState.useScrollableTabRow].
 *
 * Inside each tab's `onClick`, the wrapper keeps this ordering:
 *
 *   1. fire any per-tab analytics ([TabState.onClickWithAnalytics]),
 *   2. track the `<testTag>:entered_tab` event (via [AnalyticsRepository]),
 *   3. invoke [TabRowState.onTabChanged].
 */
@Composable
fun TabRowFromState(
    tabRowState: TabRowState,
    modifier: Modifier = Modifier,
) {
    // Returning early keeps an empty tab list from reaching the row, where the selected index
    // would point at no tab.
    if (!tabRowState.isVisible || tabRowState.tabs.isEmpty()) return

    // indexOfFirst yields -1 when no tab is selected, and coerceAtLeast(0) below turns that into
    // 0, so the first tab is highlighted.
    val selectedIndex = tabRowState.tabs.indexOfFirst { it.isSelected }

    if (tabRowState.useScrollableTabRow) {
        ScrollableTabRow(
            selectedTabIndex = selectedIndex.coerceAtLeast(0),
            modifier = modifier.fillMaxWidth(),
        ) {
            TabContent(tabRowState)
        }
    } else {
        TabRow(
            selectedTabIndex = selectedIndex.coerceAtLeast(0),
            modifier = modifier.fillMaxWidth(),
        ) {
            TabContent(tabRowState)
        }
    }
}

@Composable
private fun TabContent(state: TabRowState) {
    // Each click lambda is remembered per tab and state, so a new state object rebuilds it.
    state.tabs.forEach { tab ->
        Tab(
            selected = tab.isSelected,
            onClick = remember(tab, state) {
                {
                    // 1. Per-tab analytics
                    tab.onClickWithAnalytics?.invoke()
                    // 2. `<testTag>:entered_tab` event
                    state.onTabChanged?.let { onChange ->
                        try {
                            // Any exception from getInstance or track is swallowed, so onChange
                            // still runs.
                            AnalyticsRepository.getInstance().track("${tab.testTag}:entered_tab")
                        } catch (e: Exception) {
                            // Analytics failures must not block the tab change
                        }
                        // 3. Notify the tab change
                        onChange(tab)
                    }
                }
            },
            modifier = Modifier.testTag(tab.testTag),
            text = {
                Text(
                    text = tab.text.resolve(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
