/*
 * Draws a Text that shrinks its font when the laid-out text overflows, trying the given size, then
 * 80%, then 60%, and keeps it invisible until a size is settled. Each overflowing layout swaps
 * styleRef to the next smaller copy, which recomposes and lays the text out again. A layout that
 * fits, or one still overflowing at 60%, turns drawing on.
 */
package midanix.ridemeter.common.composable

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun AutoResizeText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    alpha: Float = 1f,
    color: Color = Color.Unspecified,
) {
    val newFontSize = style.fontSize * 0.8f
    val decreaseFontSize = style.fontSize * 0.6f

    // This is remembered without keys, so a later change to the style argument does not reset it.
    val styleRef = remember { mutableStateOf(style) }

    // Text stays hidden until a font size that fits has been settled
    val canShowText = remember { mutableStateOf(false) }

    fun setFlag(value: Boolean) {
        canShowText.value = value
    }

    fun onTextLayout(textLayoutResult: TextLayoutResult) {
        if (textLayoutResult.didOverflowWidth || textLayoutResult.didOverflowHeight) {
            val prevFontSize = styleRef.value.fontSize
            // For a 20.sp style, an overflow at 20 sets 16, an overflow at 16 sets 12, and an
            // overflow at 12 falls to else and shows the clipped text.
            when (prevFontSize) {
                style.fontSize ->
                    styleRef.value =
                        style.copy(fontSize = newFontSize)

                newFontSize ->
                    styleRef.value =
                        style.copy(fontSize = decreaseFontSize)

                else -> setFlag(true)
            }
        } else {
            setFlag(true)
        }
    }

    Text(
        text = text,
        modifier = modifier
            .alpha(alpha)
            .drawWithContent {
                if (canShowText.value) drawContent()
            },
        style = styleRef.value,
        softWrap = true,
        maxLines = maxLines,
        overflow = TextOverflow.Clip,
        color = color,
        onTextLayout = { onTextLayout(it) }
    )
}
