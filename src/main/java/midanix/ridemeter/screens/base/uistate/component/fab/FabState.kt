package midanix.ridemeter.screens.base.uistate.component.fab

import android.content.Context
import androidx.compose.ui.graphics.vector.ImageVector
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * State for a Floating Action Button
 */
data class FabState(
    override val testTag: String,
    val icon: ImageVector,
    val contentDescription: StringWrapper? = null,
    override val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    override val onClick: (() -> Unit)? = null,
    override val onClickWithContext: ((Context) -> Unit)? = null
) : ComponentUiState
