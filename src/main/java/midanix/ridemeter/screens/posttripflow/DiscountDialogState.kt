package midanix.ridemeter.screens.posttripflow

/**
 * State representation for the discount dialog.
 */
data class DiscountDialogState(
    val type: String,
    val percentageText: String,
    val fixedText: String,
    val currentTotal: Float,
    val isLoading: Boolean = false,
    val existingDiscountId: String? = null,
    val reason: String = "",
    val hasValidationError: Boolean = false,
    val validationErrorMessageRes: Int? = null,
    val isConfirmEnabled: Boolean = false,
)
