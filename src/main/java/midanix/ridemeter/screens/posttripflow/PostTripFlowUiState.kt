package midanix.ridemeter.screens.posttripflow

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState

/**
 *  Represents the unified UI state for the PostTripFlow.
 */
data class PostTripFlowUiState(
    val currentStep: PostTripFlowStep = PostTripFlowStep.UPLOADING_TRIP,
    val currentStepTitle: StringWrapper? = null, // Title shown for the current step
    val isBackButtonVisible: Boolean = false, // General visibility of the back button
    val currencyCode: String? = null, // Currency code for display formatting

    // --- Step-Specific States --- 
    // Initialize with default/empty states
    val tipStepState: TipStepState = TipStepState(),
    val paymentMethodStepState: PaymentMethodStepState = PaymentMethodStepState(),
    val cashStepState: CashStepState = CashStepState(),
    val invoiceLinkStepState: InvoiceLinkStepState = InvoiceLinkStepState(),
    val paymentCompleteStepState: PaymentCompleteStepState = PaymentCompleteStepState(),

    override val generalAlertDialog: GeneralAlertDialog? = null,
    val tipOptions: List<ButtonState> = emptyList(),
    val tipSubtitle: StringWrapper? = null,
    val formattedTipAmount: String? = null, // State for display
    val currentTipAmount: Float? = null, // Selected tip amount
    val isTipFinalized: Boolean = false,
    /**
     * Controls the visibility of the internal custom tip input dialog.
     */
    val isCustomTipDialogVisible: Boolean = false,
    /**
     * Stores the custom tip amount entered by the user in the dialog, in minor units.
     */
    val customTipAmountMinorUnits: Long = 0,
) : BaseUiState
