package midanix.ridemeter.screens.base.uistate.component.listitem

import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * [ComponentUiState] for a ListItem composable.
 * This state defines all possible configurable properties of a list item,
 * abstracting them from the specific UI library implementation.
 *
 * @property testTag The test tag for automated testing and accessibility.
 * @property headlineText The main text content of the ListItem.
 * @property supportingText The secondary text content (optional).
 * @property overlineText Text that appears above the headline (optional).
 * @property leadingIcon The icon displayed at the start of the ListItem (optional).
 * @property trailingContent The content displayed at the end of the ListItem (optional).
 * @property isVisible Whether the list item should be visible.
 * @property isEnabled Whether the list item is enabled for interaction.
 * @property colorScheme Color scheme to use for the content container.
 * @property useBouncyTappable Whether to use bouncy tappable animation for the list item.
 * @property onClick Callback invoked when the list item is clicked.
 * @property onLongClick Callback invoked when the list item is long clicked.
 */
public class ListItemState(
    override val testTag: String,
    public val headlineText: StringWrapper,
    public val supportingText: StringWrapper? = null,
    public val overlineText: StringWrapper? = null,
    public val leadingIcon: IconWrapper? = null,
    public val trailingContent: ListItemTrailingContent? = null,
    public override val isVisible: Boolean = true,
    public val isEnabled: Boolean = true,
    public val colorScheme: ListItemColorScheme = ListItemColorScheme.DEFAULT,
    public override val useBouncyTappable: Boolean = false,
    public override val onClick: (() -> Unit)? = null,
    public override val onLongClick: (() -> Unit)? = null,
) : ComponentUiState {

    /**
     * Equality covers all twelve constructor properties, so comparing successive states reports a
     * change in any of them, callbacks included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItemState) return false

        if (testTag != other.testTag) return false
        if (headlineText != other.headlineText) return false
        if (supportingText != other.supportingText) return false
        if (overlineText != other.overlineText) return false
        if (leadingIcon != other.leadingIcon) return false
        if (trailingContent != other.trailingContent) return false
        if (isVisible != other.isVisible) return false
        if (isEnabled != other.isEnabled) return false
        if (colorScheme != other.colorScheme) return false
        if (useBouncyTappable != other.useBouncyTappable) return false
        // Callbacks compare by the function objects' own equals. A lambda created anew is unequal
        // to an earlier one with the same body, so rebuilding the state with fresh lambdas always
        // yields an unequal state.
        if (onClick != other.onClick) return false
        if (onLongClick != other.onLongClick) return false
        return true
    }

    /**
     * Must stay in step with equals: a property added there needs a term here. A null optional
     * property adds 0. Each step multiplies the running value by 31 before adding the next hash,
     * so property order changes the result.
     */
    override fun hashCode(): Int {
        var result = testTag.hashCode()
        result = 31 * result + headlineText.hashCode()
        result = 31 * result + (supportingText?.hashCode() ?: 0)
        result = 31 * result + (overlineText?.hashCode() ?: 0)
        result = 31 * result + (leadingIcon?.hashCode() ?: 0)
        result = 31 * result + (trailingContent?.hashCode() ?: 0)
        result = 31 * result + isVisible.hashCode()
        result = 31 * result + isEnabled.hashCode()
        result = 31 * result + colorScheme.hashCode()
        result = 31 * result + useBouncyTappable.hashCode()
        result = 31 * result + (onClick?.hashCode() ?: 0)
        result = 31 * result + (onLongClick?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property in declaration order. Keep it aligned with equals and hashCode when
     * properties change.
     */
    override fun toString(): String {
        return "ListItemState(testTag=$testTag, headlineText=$headlineText, " +
                "supportingText=$supportingText, overlineText=$overlineText, " +
                "leadingIcon=$leadingIcon, trailingContent=$trailingContent, " +
                "isVisible=$isVisible, isEnabled=$isEnabled, colorScheme=$colorScheme, useBouncyTappable=$useBouncyTappable, " +
                "onClick=$onClick, onLongClick=$onLongClick)"
    }
}
