package midanix.ridemeter.screens.fleetsubscriptionwarning

import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState

/**
 * UI State for fleet subscription warning screen
 */
data class FleetSubscriptionWarningUiState(

    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper = StringWrapper.fromResource(R.string.fleet_subscription_expired_title),
    /**
     * Description text
     */
    val descriptionText: StringWrapper = StringWrapper.fromResource(R.string.fleet_subscription_member_message_no_name),
    /**
     * Button state for contact us button
     */
    val contactUsButton: ButtonState = ButtonState(
        testTag = "contact_us_button",
        text = StringWrapper.fromResource(R.string.fleet_subscription_contact_us_button),
        false,
        style = MeterButtonStyle.Secondary,
        onClick = {},
    ),
    /**
     * Button state for delete fleet button
     */
    val deleteFleetButton: ButtonState = ButtonState(
        testTag = "delete_fleet_button",
        text = StringWrapper.fromResource(R.string.fleet_subscription_delete_button),
        false,
        style = MeterButtonStyle.Destructive,
        onClick = {},
    ),
    /**
     * Button state for leave fleet button
     */
    val leaveFleetButton: ButtonState = ButtonState(
        testTag = "leave_fleet_button",
        text = StringWrapper.fromResource(R.string.fleet_subscription_leave_button),
        false,
        style = MeterButtonStyle.Destructive,
        onClick = {},
    ),
    /**
     * Button state for recheck subscription button
     */
    val recheckButton: ButtonState = ButtonState(
        testTag = "recheck_button",
        text = StringWrapper.fromResource(R.string.fleet_subscription_recheck_button),
        style = MeterButtonStyle.Primary,
        onClick = {},
    ),
    /**
     * Error message if any
     */
    val errorMessage: String? = null
) : BaseUiState
