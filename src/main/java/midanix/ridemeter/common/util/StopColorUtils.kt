/*
 * Picks a color for a numbered stop by cycling through five colors, so stops 1 to 5, 6 to 10 and
 * so on repeat the same sequence. getStopColor reads the five colors from the theme's
 * LocalExtendedColors. getStopColorNonComposable picks from fixed light and dark values, so it
 * also works outside composition.
 */
package midanix.ridemeter.common.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import midanix.ridemeter.ui.theme.LocalExtendedColors

object StopColorUtils {

    @Composable
    fun getStopColor(stepNumber: Int): Color {
        val extendedColors = LocalExtendedColors.current
        // Step 7 gives (7 - 1) % 5 = 1, the second color; step 0 or below gives a negative index,
        // which falls through to the first color.
        val colorIndex = ((stepNumber - 1) % 5)
        return when (colorIndex) {
            0 -> extendedColors.stopColor1
            1 -> extendedColors.stopColor2
            2 -> extendedColors.stopColor3
            3 -> extendedColors.stopColor4
            4 -> extendedColors.stopColor5
            else -> extendedColors.stopColor1
        }
    }

    fun getStopTextColor(): Color = Color.White

    // Non-composable version
    fun getStopColorNonComposable(stepNumber: Int, isDarkTheme: Boolean): Color {
        val colorIndex = ((stepNumber - 1) % 5)
        return when (colorIndex) {
            0 -> if (isDarkTheme) Color(0xFF64B5F6) else Color(0xFF1976D2)
            1 -> if (isDarkTheme) Color(0xFFFF8C42) else Color(0xFFD2691E)
            2 -> if (isDarkTheme) Color(0xFFBB86FC) else Color(0xFF9B59B6)
            3 -> if (isDarkTheme) Color(0xFFFF6B6B) else Color(0xFFE74C3C)
            4 -> if (isDarkTheme) Color(0xFF4ECDC4) else Color(0xFF16A085)
            else -> if (isDarkTheme) Color(0xFF64B5F6) else Color(0xFF1976D2) // default to color1
        }
    }
}
