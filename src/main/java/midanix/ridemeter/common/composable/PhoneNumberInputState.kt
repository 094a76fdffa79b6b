/*
 * Immutable snapshot of the phone field; the defaults describe an empty, not-yet-valid field with
 * no error.
 */
package midanix.ridemeter.common.composable

data class PhoneNumberInputState(
    val phoneInput: String = "",
    val isPhoneValid: Boolean = false,
    val formattedPhone: String = "",
    val phoneFieldError: String? = null,
    val isLoading: Boolean = false,
)
