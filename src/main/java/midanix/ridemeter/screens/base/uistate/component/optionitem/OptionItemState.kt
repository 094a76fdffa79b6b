/*
 * Holds the immutable UI state of one tappable option row. An OptionItemType picks the default
 * icon, label and color scheme, and any non-null override field replaces the icon or label. The
 * icon and label getters are composable, so they can only be read during composition, while
 * colorScheme can be read anywhere. The derived values are recomputed on every read rather than
 * stored, so a copy() with a new type changes all three together. Click and long-click callbacks
 * travel inside the state alongside the visibility and enablement flags.
 */
package midanix.ridemeter.screens.base.uistate.component.optionitem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * Only the constructor parameters take part in the generated equals, hashCode and copy; icon,
 * label and colorScheme are body properties and are left out.
 */
data class OptionItemState(
    val type: OptionItemType,
    override val testTag: String = "option_item_${type.name.lowercase()}",
    val sublabel: StringWrapper? = null,
    val valueLabel: StringWrapper? = null,
    val valueCurrency: CurrencyAmount? = null,
    val iconOverride: IconWrapper? = null,
    val labelOverride: StringWrapper? = null,
    override val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    override val useBouncyTappable: Boolean = true,
    override val onClick: (() -> Unit)? = null,
    override val onLongClick: (() -> Unit)? = null,
) : ComponentUiState {

    val icon: IconWrapper
        /**
         * A non-null iconOverride wins; otherwise the type's vector is wrapped in
         * IconWrapper.Vector.
         */
        @Composable get() = iconOverride ?: IconWrapper.Vector(getIconForType())

    val label: StringWrapper
        @Composable get() = labelOverride ?: getLabelForType()

    val colorScheme: OptionItemColorScheme
        get() = getColorSchemeForType()

    @Composable
    fun getIconForType(): ImageVector = when (type) {
        OptionItemType.CALL -> Icons.Filled.Phone
        OptionItemType.CHAT -> Icons.AutoMirrored.Filled.Chat
        OptionItemType.CALENDAR -> Icons.Filled.CalendarToday
        OptionItemType.UNASSIGN_SCHEDULED -> Icons.Filled.PersonRemove
        OptionItemType.CANCEL_SCHEDULED -> Icons.Filled.Cancel
        OptionItemType.COMPLETE_SCHEDULED -> Icons.Filled.CheckCircle
        OptionItemType.FEES -> Icons.Filled.AttachMoney
        OptionItemType.SURGE -> Icons.AutoMirrored.Filled.TrendingUp
        OptionItemType.GPS_ACCURACY -> Icons.Filled.GpsFixed
        OptionItemType.BASE_FARE -> Icons.Filled.AttachMoney
        OptionItemType.NAVIGATION_SETTINGS -> Icons.Filled.Settings
    }

    @Composable
    fun getLabelForType(): StringWrapper = when (type) {
        OptionItemType.CALL -> StringWrapper.fromResource(R.string.call)
        OptionItemType.CHAT -> StringWrapper.fromResource(R.string.message)
        OptionItemType.CALENDAR -> StringWrapper.fromResource(R.string.add)
        OptionItemType.UNASSIGN_SCHEDULED -> StringWrapper.fromResource(R.string.unassign)
        OptionItemType.CANCEL_SCHEDULED -> StringWrapper.fromResource(R.string.cancel)
        OptionItemType.COMPLETE_SCHEDULED -> StringWrapper.fromResource(R.string.complete)
        OptionItemType.FEES -> StringWrapper.fromResource(R.string.fees)
        OptionItemType.SURGE -> StringWrapper.fromResource(R.string.surge)
        OptionItemType.GPS_ACCURACY -> StringWrapper.fromResource(R.string.gps)
        OptionItemType.BASE_FARE -> StringWrapper.fromResource(R.string.base_fare)
        OptionItemType.NAVIGATION_SETTINGS -> StringWrapper.fromResource(R.string.navigation)
    }

    /**
     * Unlike the icon and label mappings, this one has an else branch, so a new type falls back to
     * DEFAULT without any compile error.
     */
    private fun getColorSchemeForType(): OptionItemColorScheme = when (type) {
        OptionItemType.UNASSIGN_SCHEDULED, OptionItemType.CANCEL_SCHEDULED -> OptionItemColorScheme.DESTRUCTIVE
        OptionItemType.COMPLETE_SCHEDULED -> OptionItemColorScheme.POSITIVE
        else -> OptionItemColorScheme.DEFAULT
    }
}
