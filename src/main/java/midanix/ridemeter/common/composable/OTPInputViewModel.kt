/*
 * Keeps the state of a six-digit code entry screen in one StateFlow that the UI observes. Each
 * input change replaces the code with its cleaned digits and clears the field error. A resend
 * countdown runs in the view model's scope and turns resending back on after sixty one-second
 * ticks.
 */
package midanix.ridemeter.common.composable

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OTPInputViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(OTPInputState())
    val uiState: StateFlow<OTPInputState> = _uiState.asStateFlow()

    fun onOtpInputChanged(otp: String) {
        // Non-digits are dropped before the cut, so "12-34567" becomes "123456".
        val filteredOtp = otp.filter { it.isDigit() }.take(6)
        _uiState.value = _uiState.value.copy(otpInput = filteredOtp, otpFieldError = null)
    }

    fun startResendTimer() {
        _uiState.value = _uiState.value.copy(resendTimerSeconds = 60, isResendEnabled = false)
        viewModelScope.launch {
            // Count down one second at a time, then allow resending
            repeat(60) {
                delay(1000)
                // Each tick copies the current state, so fields changed meanwhile are kept.
                _uiState.value = _uiState.value.copy(
                    resendTimerSeconds = _uiState.value.resendTimerSeconds - 1
                )
            }
            _uiState.value = _uiState.value.copy(isResendEnabled = true)
        }
    }

    /**
     * True only at six digits, the same cap onOtpInputChanged applies.
     */
    fun isOtpComplete(): Boolean = _uiState.value.otpInput.length == 6

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return OTPInputViewModel() as T
        }
    }
}
