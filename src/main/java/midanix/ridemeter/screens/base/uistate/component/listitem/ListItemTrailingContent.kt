package midanix.ridemeter.screens.base.uistate.component.listitem

import androidx.annotation.StringRes
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState

/**
 * Sealed class representing different types of trailing content for a ListItem.
 */
public sealed class ListItemTrailingContent {

    /**
     * A switch component.
     * @param checked Whether the switch is checked.
     * @param onCheckedChange Callback invoked when the switch state changes.
     */
    public class Switch(
        public val checked: Boolean,
        public val onCheckedChange: ((Boolean) -> Unit)?,
    ) : ListItemTrailingContent() {

        /**
         * The type check means a Switch never equals a Checkbox, even with the same checked value
         * and callback.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Switch) return false

            if (checked != other.checked) return false
            // A newly created callback lambda makes two otherwise identical switches unequal.
            if (onCheckedChange != other.onCheckedChange) return false

            return true
        }

        /**
         * On the JVM, Boolean hashes to 1231 for true and 1237 for false, so Switch(true, null)
         * gives 31 * 1231 + 0 = 38161.
         */
        override fun hashCode(): Int {
            var result = checked.hashCode()
            result = 31 * result + (onCheckedChange?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Switch(checked=$checked, onCheckedChange=$onCheckedChange)"
        }
    }

    /**
     * A checkbox component.
     * @param checked Whether the checkbox is checked.
     * @param onCheckedChange Callback invoked when the checkbox state changes.
     */
    public class Checkbox(
        public val checked: Boolean,
        public val onCheckedChange: ((Boolean) -> Unit)?,
    ) : ListItemTrailingContent() {

        /**
         * Mirrors Switch. The type check keeps a Checkbox unequal to a Switch with identical
         * values.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Checkbox) return false

            if (checked != other.checked) return false
            if (onCheckedChange != other.onCheckedChange) return false

            return true
        }

        override fun hashCode(): Int {
            var result = checked.hashCode()
            result = 31 * result + (onCheckedChange?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Checkbox(checked=$checked, onCheckedChange=$onCheckedChange)"
        }
    }

    /**
     * A chip component.
     * @param text The text to display in the chip.
     * @param enabled Whether the chip is enabled for interaction.
     * @param onClick Callback invoked when the chip is clicked.
     */
    public class Chip(
        public val text: StringWrapper,
        public val enabled: Boolean,
        public val onClick: (() -> Unit)?,
    ) : ListItemTrailingContent() {

        /**
         * Both factories default enabled to true and onClick to null, while the primary
         * constructor requires both arguments.
         */
        public companion object {
            public fun fromResource(
                @StringRes textRes: Int,
                enabled: Boolean = true,
                onClick: (() -> Unit)? = null,
            ): Chip = Chip(
                text = StringWrapper.fromResource(textRes),
                enabled = enabled,
                onClick = onClick,
            )

            public fun fromString(
                text: String,
                enabled: Boolean = true,
                onClick: (() -> Unit)? = null,
            ): Chip = Chip(
                text = StringWrapper.fromString(text),
                enabled = enabled,
                onClick = onClick,
            )
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Chip) return false

            if (text != other.text) return false
            if (enabled != other.enabled) return false
            // Callback identity counts here too: a fresh onClick lambda makes the chip unequal.
            if (onClick != other.onClick) return false

            return true
        }

        override fun hashCode(): Int {
            var result = text.hashCode()
            result = 31 * result + enabled.hashCode()
            result = 31 * result + (onClick?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Chip(text=$text, enabled=$enabled, onClick=$onClick)"
        }
    }

    /**
     * An icon component.
     * @param iconWrapper The icon to display.
     * @param contentDescription The content description for accessibility (optional).
     */
    public class Icon(
        public val iconWrapper: IconWrapper,
        public val contentDescription: StringWrapper? = null,
    ) : ListItemTrailingContent() {

        /**
         * A null contentDescription never equals a non-null one, so adding or removing a
         * description counts as a change.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Icon) return false

            if (iconWrapper != other.iconWrapper) return false
            if (contentDescription != other.contentDescription) return false

            return true
        }

        override fun hashCode(): Int {
            var result = iconWrapper.hashCode()
            result = 31 * result + (contentDescription?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Icon(iconWrapper=$iconWrapper, contentDescription=$contentDescription)"
        }
    }

    /**
     * A row of icon buttons.
     * @param iconButtons A list of icon button states to display in a row.
     */
    public class IconButtons(
        public val iconButtons: List<IconButtonState>,
    ) : ListItemTrailingContent() {

        /**
         * Uses List.equals: same size and pairwise equal elements in the same order. Reordering
         * the buttons makes the content unequal, and two empty lists are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IconButtons) return false

            if (iconButtons != other.iconButtons) return false

            return true
        }

        /**
         * Returns the list's own hash, which matches the List.equals comparison above.
         */
        override fun hashCode(): Int {
            return iconButtons.hashCode()
        }

        override fun toString(): String {
            return "IconButtons(iconButtons=$iconButtons)"
        }
    }
}
