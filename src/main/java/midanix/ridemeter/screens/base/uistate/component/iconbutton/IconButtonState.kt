/*
 * Holds an immutable description of one icon button for IconButtonFromState. Enabled defaults to
 * true and tint to NEUTRAL, and both click callbacks default to null, so an instance built with
 * only the required fields has no handler.
 */
package midanix.ridemeter.screens.base.uistate.component.iconbutton

import android.content.Context
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

data class IconButtonState(
    override val testTag: String,
    val icon: IconWrapper,
    val contentDescription: StringWrapper,
    val enabled: Boolean = true,
    val tint: IconButtonTint = IconButtonTint.NEUTRAL,
    override val useBouncyTappable: Boolean = false,
    override val onClick: (() -> Unit)? = null,
    override val onClickWithContext: ((Context) -> Unit)? = null,
) : ComponentUiState
