package midanix.ridemeter.common.composable

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the text of PhoneNumberInput and whether it is a valid number; a valid number is also kept
 * in E.164 form. A number without a leading "+" is read in the device's region.
 */
class PhoneNumberInputViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(PhoneNumberInputState())
    val uiState: StateFlow<PhoneNumberInputState> = _uiState.asStateFlow()

    fun onPhoneInputChanged(input: String, context: Context) {
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        val formatted = try {
            val phoneNumber = phoneNumberUtil.parse(input.trim(), Locale.getDefault().country)
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            } else {
                null
            }
        } catch (e: NumberParseException) {
            null
        }
        _uiState.update {
            it.copy(phoneInput = input, isPhoneValid = formatted != null, formattedPhone = formatted ?: "")
        }
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PhoneNumberInputViewModel() as T
    }
}
