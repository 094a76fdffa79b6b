package midanix.ridemeter.common.composable

/**
 * State data class for OTP input component.
 */
data class OTPInputState(
    val otpInput: String = "",
    val isLoading: Boolean = false,
    val otpFieldError: String? = null,
    val resendTimerSeconds: Int = 0,
    val isResendEnabled: Boolean = true,
)
