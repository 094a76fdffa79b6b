package midanix.ridemeter.screens.fleetfinancialonboardingwarning

import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState

/**
 * UI State for Fleet Financial Onboarding Warning Screen
 *
 * It displays a warning dialog with buttons to:
 * - Continue setup in Stripe
 * - Delete fleet
 * - Leave fleet
 */
data class FleetFinancialOnboardingWarningUiState(
    // Base UI state properties from BaseUiState
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDialog: Boolean = true,
    override val dialogTitle: StringWrapper = StringWrapper.fromResource(R.string.setup_fleet_payouts),

    // Description text explaining the issue
    val descriptionText: StringWrapper = StringWrapper.fromResource(
        R.string.fleet_financial_setup_required_description_no_name
    ),

    // Button to continue setup in Stripe
    val stripeSetupButton: ButtonState = ButtonState(
        testTag = "stripe_setup_button",
        text = StringWrapper.fromResource(R.string.complete_stripe_setup),
    ),

    // Button to delete fleet
    val deleteFleetButton: ButtonState = ButtonState(
        testTag = "delete_fleet_button",
        text = StringWrapper.fromResource(R.string.delete_fleet),
        false,
        style = MeterButtonStyle.Destructive,
    ),

    // Button to leave fleet
    val leaveFleetButton: ButtonState = ButtonState(
        testTag = "leave_fleet_button",
        text = StringWrapper.fromResource(R.string.leave_fleet),
        false,
        style = MeterButtonStyle.Destructive,
    ),

    // Error message to display
    val errorMessage: String? = null,
) : BaseUiState
