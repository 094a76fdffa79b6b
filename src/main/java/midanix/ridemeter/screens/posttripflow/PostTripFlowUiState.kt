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
    val totalAmount: String? = null, // Trip total with tip, shown above every step
    override val isDarkTheme: Boolean? = null,

    // --- Step-Specific States --- 
    // Initialize with default/empty states
    val tipStepState: TipStepState = TipStepState(),
    // Only the current step's state is built; the others are null.
    val paymentMethodStepState: PaymentMethodStepState? = null,
    val cashStepState: CashStepState? = null,
    val invoiceLinkStepState: InvoiceLinkStepState? = null,
    val paymentCompleteStepState: PaymentCompleteStepState? = null,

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
