/*
 * Gives screen states a shared contract in which every property has a default: loading succeeded,
 * no alert or dialog, not refreshing, visible, and theme unset.
 */
package midanix.ridemeter.screens.base.uistate

import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState

interface BaseUiState {
    val primaryLoadingState: LoadingState get() = LoadingState.SUCCESS

    val generalAlertDialog: GeneralAlertDialog? get() = null

    val isDialog: Boolean get() = false
    val dialogTitle: StringWrapper? get() = null
    val dialogConfirmButton: ButtonState? get() = null
    val dialogDismissButton: TextButtonState? get() = null

    val isDarkTheme: Boolean? get() = null
    val isRefreshing: Boolean get() = false
    val isVisible: Boolean get() = true

    /**
     * An empty companion lets extension members be attached as BaseUiState.name.
     */
    companion object
}
