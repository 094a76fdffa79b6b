/*
 * Describes one immutable snapshot of the profile screen: the loading and refresh flags that
 * BaseUiState requires, display texts, the editable fields, the action buttons and an optional
 * avatar action. Each default builds a blank profile, and a changed screen comes from a new
 * instance or a data-class copy.
 */
package midanix.ridemeter.screens.profile

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.clickable.ClickableState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * A bare instance counts as already loaded (SUCCESS, not refreshing), and its trip text is
 * formatted with 0. Its three fields start empty with no-op onValueChange, so typing changes
 * nothing until a copy supplies handlers. Save starts disabled while logout is enabled, and a null
 * avatarClickableState means no avatar action is set.
 */
data class ProfileUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    val profileImageUrl: String? = null,
    val numberOfTripsText: StringWrapper = StringWrapper.fromResource(R.string.trips_quantity, 0),
    val emailText: StringWrapper = StringWrapper.fromString(""),

    val fullNameField: TextFieldState = TextFieldState.create(
        testTag = "profile_full_name",
        value = "",
        label = StringWrapper.fromResource(R.string.full_name),
        onValueChange = {},
    ),

    val phoneNumberField: TextFieldState = TextFieldState.create(
        testTag = "profile_phone_number",
        value = "",
        label = StringWrapper.fromResource(R.string.phone),
        onValueChange = {},
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    ),

    val businessNameField: TextFieldState = TextFieldState.create(
        testTag = "profile_business_name",
        value = "",
        label = StringWrapper.fromResource(R.string.business_name),
        onValueChange = {},
    ),

    val saveButton: ButtonState = ButtonState(
        testTag = "profile_save_button",
        text = StringWrapper.fromResource(R.string.save),
        isEnabled = false,
    ),

    val logoutButton: ButtonState = ButtonState(
        testTag = "profile_logout_button",
        text = StringWrapper.fromResource(R.string.log_out),
        style = MeterButtonStyle.Secondary,
        isEnabled = true,
    ),

    val avatarClickableState: ClickableState? = null,
) : BaseUiState
