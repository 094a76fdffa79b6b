/*
 * Draws one dot of a page indicator in a lazy list. The dot is a 5dp circle in the selected colour
 * when its index equals the selected index, and in the unselected colour otherwise.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DotsIndicatorItem(
    index: Int,
    selectedIndex: Int,
    selectedColor: Color,
    unSelectedColor: Color,
    totalDots: Int,
) {
    if (index == selectedIndex) {
        Box(
            modifier = Modifier
                .size(5.dp)
                .background(color = selectedColor, shape = CircleShape),
        )
    } else {
        Box(
            modifier = Modifier
                .size(5.dp)
                .background(color = unSelectedColor, shape = CircleShape),
        )
    }

    // No gap after the last dot
    if (index != totalDots - 1) {
        // Horizontal padding of 2dp on each side gives a 4dp gap. For example, with totalDots = 3,
        // dots 0 and 1 get a gap and dot 2 does not.
        Spacer(modifier = Modifier.padding(horizontal = 2.dp))
    }
}
