/*
 * Immutable description of a button's UI state: its label, visibility, enabled and loading flags,
 * style, text size, line limit, optional icon and click callbacks, several of which satisfy the
 * ComponentUiState contract.
 */
package midanix.ridemeter.screens.base.uistate.component.button

import android.content.Context
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * The defaults describe a visible, enabled, single-line Primary button with no icon and no click
 * handler.
 */
data class ButtonState(
    override val testTag: String,
    val text: StringWrapper,
    override val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    val isLoading: Boolean = false,
    val style: MeterButtonStyle = MeterButtonStyle.Primary,
    val textSize: ButtonTextSize = ButtonTextSize.MEDIUM,
    val maxLines: Int = 1,
    val icon: IconWrapper? = null,
    override val useBouncyTappable: Boolean = false,
    override val onClick: (() -> Unit)? = null,
    override val onClickWithContext: ((Context) -> Unit)? = null,
) : ComponentUiState
