/*
 * Holds the join-fleet dialog state: the fleet code field plus the BaseUiState dialog properties.
 * Every property has a default, so JoinFleetUiState() gives the initial state. The companion
 * builders make an empty code field and a disabled join button whose callbacks do nothing until
 * these values are replaced.
 */
package midanix.ridemeter.screens.joinfleet

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * As a data class, copy can swap one field and keep the rest; dialogDismissButton defaults to
 * null, so no dismiss button is set by default.
 */
data class JoinFleetUiState(
    val joinCodeTextField: TextFieldState = createJoinCodeField(""),
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper = StringWrapper.fromResource(R.string.join_a_fleet),
    override val dialogConfirmButton: ButtonState = createJoinFleetButton(),
    override val dialogDismissButton: TextButtonState? = null,
) : BaseUiState {

    companion object {
        /**
         * Its onValueChange ignores input, so typed text reaches this state only if the field is
         * replaced.
         */
        private fun createJoinCodeField(code: String): TextFieldState = TextFieldState.create(
            testTag = "join_code_text_field",
            value = code,
            onValueChange = {},
            label = StringWrapper.fromResource(R.string.fleet_code),
            helperText = StringWrapper.fromResource(R.string.six_characters_required),
        )

        /**
         * Starts disabled.
         * onClick is a no-op in this default.
         */
        private fun createJoinFleetButton(): ButtonState = ButtonState(
            text = StringWrapper.fromResource(R.string.join_fleet),
            onClick = {},
            testTag = "join_fleet_button",
            isEnabled = false,
        )
    }
}
