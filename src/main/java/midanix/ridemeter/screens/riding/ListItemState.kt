/*
 * Describes one row of a list on the riding screen: optional overline, icon, headline, supporting
 * text and trailing text, plus visibility and click flags. The riding view model builds rows
 * through the secondary constructor, which maps its names onto these fields. Equality, hashing and
 * toString all cover the same eight fields, so two rows with equal content are interchangeable.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.ui.graphics.vector.ImageVector
import midanix.ridemeter.screens.base.uistate.StringWrapper

/**
 * Defaults give a visible, non-clickable row with no long-click and every text slot empty.
 */
class ListItemState(
    val overlineText: StringWrapper? = null,
    val leadingIcon: ImageVector? = null,
    val headlineText: StringWrapper? = null,
    val supportingText: StringWrapper? = null,
    val trailingText: String? = null,
    val isVisible: Boolean = true,
    val isClickable: Boolean = false,
    val onLongClickEnabled: Boolean = false,
) {

    /**
     * The riding view model's form: [subtitle] is the row's label, [title] the hint under it,
     * [subtitle2] the line above and [subtitle3] the value at the end (shown when [hasSubtitle3]).
     */
    constructor(
        subtitle: StringWrapper?,
        title: StringWrapper? = null,
        icon: ImageVector? = null,
        subtitle2: StringWrapper? = null,
        subtitle3: String? = null,
        hasSubtitle3: Boolean = true,
        isActionable: Boolean = false,
        isSettings: Boolean = false,
    ) : this(
        overlineText = subtitle2,
        leadingIcon = icon,
        headlineText = subtitle,
        supportingText = title,
        trailingText = subtitle3.takeIf { hasSubtitle3 },
        isClickable = isActionable,
    )

    /**
     * Compares all eight fields by value, so a freshly built row with the same content equals the
     * old one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListItemState) return false

        if (overlineText != other.overlineText) return false
        if (leadingIcon != other.leadingIcon) return false
        if (headlineText != other.headlineText) return false
        if (supportingText != other.supportingText) return false
        if (trailingText != other.trailingText) return false
        if (isVisible != other.isVisible) return false
        if (isClickable != other.isClickable) return false
        if (onLongClickEnabled != other.onLongClickEnabled) return false

        return true
    }

    /**
     * Mixes the same eight fields in the same order with multiplier 31, so equal rows always hash
     * alike. A null field adds 0 because Kotlin's hashCode on a nullable receiver returns 0 for
     * null. For example, a row with only a headline hashes from that headline's hash and the flag
     * hashes alone.
     */
    override fun hashCode(): Int {
        var result = overlineText.hashCode()
        result = 31 * result + leadingIcon.hashCode()
        result = 31 * result + headlineText.hashCode()
        result = 31 * result + supportingText.hashCode()
        result = 31 * result + trailingText.hashCode()
        result = 31 * result + isVisible.hashCode()
        result = 31 * result + isClickable.hashCode()
        result = 31 * result + onLongClickEnabled.hashCode()
        return result
    }

    /**
     * Prints every field by name in declaration order, with nested values shown through their own
     * toString.
     */
    override fun toString(): String = buildString {
        append("ListItemState(")
        append("overlineText=")
        append(overlineText)
        append(", ")
        append("leadingIcon=")
        append(leadingIcon)
        append(", ")
        append("headlineText=")
        append(headlineText)
        append(", ")
        append("supportingText=")
        append(supportingText)
        append(", ")
        append("trailingText=")
        append(trailingText)
        append(", ")
        append("isVisible=")
        append(isVisible)
        append(", ")
        append("isClickable=")
        append(isClickable)
        append(", ")
        append("onLongClickEnabled=")
        append(onLongClickEnabled)
        append(")")
    }
}
