package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * A vertical wheel picker for selecting from a list of values
 *
 * @param values List of values to display in the picker
 * @param selectedValue Currently selected value
 * @param onValueSelected Callback when a value is selected
 * @param modifier Modifier for the picker
 */
@Composable
fun VerticalValueSelector(
    values: List<String>,
    selectedValue: String,
    onValueSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val hapticFeedback = LocalHapticFeedback.current
    
    // Find the index of the selected value and initialize the scroll position
    val selectedIndex = remember(values, selectedValue) {
        val index = values.indexOf(selectedValue)
        if (index >= 0) index else {
            // If exact match not found, try to find closest numerical match
            try {
                // Keeps only digits and dots before parsing, so "7 km" becomes 7.0. Against ["5
                // km", "10 km"] the distances are 2 and 3, and index 0 is picked.
                val selectedNum = selectedValue.replace(Regex("[^\\d.]"), "").toDoubleOrNull()
                if (selectedNum != null) {
                    // A value that doesn't parse counts as 0.0. An empty list yields no minimum
                    // and falls back to index 0.
                    values.mapIndexed { i, v -> 
                        i to kotlin.math.abs((v.replace(Regex("[^\\d.]"), "").toDoubleOrNull() ?: 0.0) - selectedNum) 
                    }.minByOrNull { it.second }?.first ?: 0
                } else {
                    0
                }
            } catch (e: Exception) {
                // Any failure in the numeric match falls back to the first item.
                0
            }
        }
    }
    
    // Initial scroll position at the selected index
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedIndex
    )
    
    // Track current center item index
    val currentCenterIndex = remember { mutableStateOf(selectedIndex) }
    // Set by the position collector. While a drag is in progress, a change of selectedIndex
    // doesn't pull the list away.
    val isUserScrolling = remember { mutableStateOf(false) }
    val currentOnValueSelected = rememberUpdatedState(onValueSelected)
    
    // Scroll to the selected index whenever it changes
    LaunchedEffect(selectedIndex) {
        // Only scroll to item if we're not in the middle of user scrolling
        if (!isUserScrolling.value) {
            if (selectedIndex >= 0) {
                listState.animateScrollToItem(selectedIndex)
            }
        }
    }
    
    // Listen for positioning changes
    LaunchedEffect(listState, values) {
        // snapshotFlow re-emits whenever the scroll flag or layout it reads changes. The effect
        // restarts only when the list state or the values change.
        snapshotFlow { 
            val layoutInfo = listState.layoutInfo
            // Calculate the center point of the viewport
            val viewportSize = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
            val viewportCenterY = layoutInfo.viewportStartOffset + viewportSize / 2
            
            // Find the item closest to the center
            val centerItem = layoutInfo.visibleItemsInfo
                .minByOrNull { abs((it.offset + it.size / 2) - viewportCenterY) }
            
            // -1 means no item is visible. The check below drops it.
            Triple(listState.isScrollInProgress, centerItem?.index ?: -1, layoutInfo)
        }.collect { (scrolling, centerIndex, _) ->
            isUserScrolling.value = scrolling
            
            // Also guards against an index beyond the current values.
            if (centerIndex >= 0 && centerIndex < values.size) {
                val previousIndex = currentCenterIndex.value
                currentCenterIndex.value = centerIndex
                // The callback fires on every emission, not only when the centered item changes,
                // so callers must tolerate repeated values.
                val value = values[centerIndex]
                
                // Trigger haptic feedback when crossing item boundaries
                if (centerIndex != previousIndex) {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                
                // Notify caller of the new selection
                currentOnValueSelected.value(value)
                
                // If scrolling stopped, ensure this item is centered
                if (!scrolling) {
                    // Once scrolling settles, the centered item is snapped into place. This
                    // animation itself triggers further emissions.
                    listState.animateScrollToItem(centerIndex)
                }
            }
        }
    }
    
    // The visual appearance
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp), // Fixed height
        contentAlignment = Alignment.Center
    ) {
        // With a 280dp box and 120dp padding on each side, a 40dp band is left in the middle where
        // an end item can rest.
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(
                vertical = 120.dp // This ensures the first/last items can be centered
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items(values.size) { index ->
                val item = values[index]
                // Reading currentCenterIndex here makes each item recompose when the center moves.
                val isSelected = index == currentCenterIndex.value
                
                // Calculate opacity based on distance from center
                val distanceFromCenter = kotlin.math.abs(index - currentCenterIndex.value)
                // Fades with distance from the center. An item three or more rows away gets 0.15.
                val alpha = when (distanceFromCenter) {
                    0 -> 1.0f      // Center item - fully visible
                    1 -> 0.7f      // Adjacent items - partially visible
                    2 -> 0.4f      // Two items out - more faded
                    else -> 0.15f  // Far items - barely visible
                }
                
                Text(
                    text = item,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = alpha),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .graphicsLayer {
                            // Only show scale transform for the selected item
                            scaleX = if (isSelected) 1.15f else 1.0f
                            scaleY = if (isSelected) 1.15f else 1.0f
                        }
                )
            }
        }
    }
}
