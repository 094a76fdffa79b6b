package midanix.ridemeter.screens.base.uistate.component.textbutton

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * Immutable UI state for a tappable text button with an optional
 * [subtitle] line.
 *
 * The text color is chosen through [colorScheme]; [customColor] is only
 * used when the scheme is [TextButtonColorScheme.CUSTOM].
 */
data class TextButtonState(
    override val testTag: String,
    val text: StringWrapper,
    val subtitle: StringWrapper? = null,
    val subtitleStyle: @Composable () -> TextStyle = { MaterialTheme.typography.labelMedium },
    val subtitleColor: Color? = null,
    val colorScheme: TextButtonColorScheme = TextButtonColorScheme.DEFAULT,
    val customColor: Color? = null,
    val textStyle: @Composable () -> TextStyle = { MaterialTheme.typography.labelLarge },
    val fontWeight: FontWeight? = null,
    val textAlign: TextAlign = TextAlign.Center,
    override val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    override val useBouncyTappable: Boolean = true,
    override val onClick: (() -> Unit)? = null,
    override val onLongClick: (() -> Unit)? = null
) : ComponentUiState {

    /**
     * Resolve the text color from [colorScheme] and [customColor].
     * Must be called only from within a `@Composable` context.
     *
     * When [colorScheme] is [TextButtonColorScheme.CUSTOM], [customColor]
     * acts as an override; if null it falls back to `primary`.
     */
    @Composable
    fun resolveColor(): Color = when (colorScheme) {
        // Theme colors are read at each composition rather than stored in the state, so the button
        // follows theme changes such as dark mode without the state being rebuilt.
        TextButtonColorScheme.DEFAULT -> MaterialTheme.colorScheme.primary
        // This when is an expression with no else, so a new TextButtonColorScheme constant will
        // not compile until it gets a branch here.
        TextButtonColorScheme.DESTRUCTIVE -> MaterialTheme.colorScheme.error
        // A CUSTOM state with a null customColor renders the same as DEFAULT. customColor is read
        // only in this branch, so setting it under DEFAULT or DESTRUCTIVE has no effect.
        TextButtonColorScheme.CUSTOM -> customColor ?: MaterialTheme.colorScheme.primary
    }

    /**
     * Resolve the subtitle color. Uses [subtitleColor] when non-null,
     * otherwise falls back to [MaterialTheme.colorScheme.onSurfaceVariant].
     * Must be called only from within a `@Composable` context.
     */
    @Composable
    fun resolveSubtitleColor(): Color = subtitleColor ?: MaterialTheme.colorScheme.onSurfaceVariant
}
