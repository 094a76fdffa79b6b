/*
 * Holds every setting a text field needs to render as one value, plus companion factories that
 * preset the field type, keyboard, visual transformation and validation for phone, email,
 * currency, percentage and verification-code input. The phone, email and code factories work out
 * an initial isError from the incoming value, and they wrap onValueChange in a lambda. That lambda
 * normalizes the typed text, forwards it, and reports a validated value or null. It then builds a
 * fresh state through the same factory with the new text and error flag and hands it to
 * onFieldStateChange. A state never changes after it is built, so the caller must store and render
 * the state it receives before a new error shows.
 */
package midanix.ridemeter.screens.base.uistate.component.textfield

import android.util.Patterns
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale
import midanix.ridemeter.common.util.PhoneNumberVisualTransformation
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.FocusableComponentUiState

/**
 * Immutable state for TextField component.
 */
data class TextFieldState(
    override val testTag: String,
    val value: String,
    val onValueChange: (String) -> Unit,
    val label: StringWrapper,
    val fieldType: MeterFieldType = MeterFieldType.TEXT,
    val currencyCode: String? = null,
    val modifier: Modifier = Modifier,
    val enabled: Boolean = true,
    val singleLine: Boolean = true,
    val keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    val keyboardActions: KeyboardActions = KeyboardActions.Default,
    val visualTransformation: VisualTransformation = VisualTransformation.None,
    // Validation support
    val isError: Boolean = false,
    val errorMessage: StringWrapper? = null,
    val helperText: StringWrapper? = null,
    val readOnly: Boolean = false,
    // Click handling support
    override val onClick: (() -> Unit)? = null,
    // Placeholder support
    val placeholder: StringWrapper? = null,
    // Custom icons
    val trailingIcon: (@Composable () -> Unit)? = null,
    // Supporting text below the field
    val supportingText: (@Composable () -> Unit)? = null,
    // Focus handling support
    override val onFocusChanged: ((Boolean) -> Unit)? = null,
    // Size variant for the text field
    val size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
    // Visibility support for conditional rendering
    override val isVisible: Boolean = true,
    // Whether the field should request focus
    val requestFocus: Boolean = false
) : FocusableComponentUiState {
    /**
     * The factories differ mainly in fieldType and in how onValueChange is wrapped. create always
     * passes MeterFieldType.TEXT and never sets currencyCode, so that stays null. createCurrency
     * shows the Long as plain digits. It maps edited text back with toLongOrNull, so text that
     * does not parse, such as "" or "12a", becomes 0L. createCurrency and createPercentage pass no
     * keyboardOptions or singleLine, so those fields keep KeyboardOptions.Default and singleLine =
     * true from the constructor defaults.
     */
    companion object {
        /**
         * Factory method to create a TextFieldState with validation and click support.
         */
        fun create(
            testTag: String,
            value: String,
            onValueChange: (String) -> Unit,
            label: StringWrapper,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            singleLine: Boolean = true,
            keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            visualTransformation: VisualTransformation = VisualTransformation.None,
            isError: Boolean = false,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState = TextFieldState(
            testTag = testTag,
            value = value,
            onValueChange = onValueChange,
            label = label,
            fieldType = MeterFieldType.TEXT,
            modifier = modifier,
            enabled = enabled,
            singleLine = singleLine,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            isError = isError,
            errorMessage = errorMessage,
            helperText = helperText,
            readOnly = readOnly,
            onClick = onClick,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            supportingText = supportingText,
            onFocusChanged = onFocusChanged,
            size = size,
            isVisible = isVisible,
            requestFocus = requestFocus
        )

        /**
         * Factory method to create a phone number field with automatic formatting.
         */
        fun createPhoneNumber(
            testTag: String,
            value: String,
            onValueChange: (String) -> Unit,
            onValidPhoneNumber: ((String?) -> Unit)? = null,
            onFieldStateChange: ((TextFieldState) -> Unit)? = null,
            label: StringWrapper,
            phoneNumberUtil: PhoneNumberUtil,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState {
            // Trimming is applied only for validation here. The state below stores the untrimmed
            // value, so "  " is shown as typed but, once trimmed to empty, counts as no error.
            val normalizedValue = value.trim()

            // Local function that captures phoneNumberUtil. It is used both for the initial check
            // below and inside the onValueChange lambda, which keeps it reachable after this
            // factory returns. It returns a pair of the validity flag and the E.164 string, and
            // the string is empty whenever the number is not valid.
            fun validateAndFormatPhone(phone: String): Pair<Boolean, String> =
                try {
                    // The device locale's country is the default region, so input without a
                    // leading "+" is read as a national number of that country, while "+"-prefixed
                    // input carries its own country code.
                    val phoneNumber = phoneNumberUtil.parse(phone, Locale.getDefault().country)
                    // A number can parse yet still fail here, for example when it has the wrong
                    // length for its region. Both cases end with isValid false.
                    val isValid = phoneNumberUtil.isValidNumber(phoneNumber)
                    // Pairs the flag with a string so callers can destructure both parts in one
                    // step.
                    isValid to (
                        if (isValid) {
                            // E.164 gives "+", the country code and the national number with no
                            // separators. For example, "(650) 253-0000" read in the US region
                            // formats as "+16502530000".
                            phoneNumberUtil.format(
                                phoneNumber,
                                PhoneNumberUtil.PhoneNumberFormat.E164
                            )
                        } else {
                            ""
                        }
                        )
                } catch (e: NumberParseException) {
                    // Input the library cannot parse at all ends here as invalid with an empty
                    // formatted string, so no parse exception escapes into the UI event path.
                    false to ""
                }

            // Only the first component is destructured; the formatted string is not needed to
            // decide the initial error flag.
            val (isValidPhone) = validateAndFormatPhone(normalizedValue)
            // An empty field is not an error, so an untouched field stays free of error styling.
            // Any non-empty text that does not validate, such as "12", is an error.
            val phoneIsError = normalizedValue.isNotEmpty() && !isValidPhone

            // The wrapped onValueChange trims each edit and forwards the trimmed text, so
            // surrounding spaces typed by the user are dropped from the stored value. It then
            // reports the E.164 form to onValidPhoneNumber, or null while the number is invalid.
            // Last, it rebuilds the state by calling createPhoneNumber again with every original
            // argument. This is not endless recursion, because the inner call only builds a new
            // lambda and does not run it. The copy sets isError to the value just computed, which
            // matches what the rebuilt state derives from the same trimmed text. The phone
            // keyboard and PhoneNumberVisualTransformation are fixed here and cannot be overridden
            // by the caller.
            return TextFieldState(
                testTag = testTag,
                value = value,
                onValueChange = { phone ->
                    val trimmedPhone = phone.trim()
                    onValueChange(trimmedPhone)
                    val (isValid, formatted) = validateAndFormatPhone(trimmedPhone)
                    onValidPhoneNumber?.invoke(if (isValid) formatted else null)
                    val fieldIsError = trimmedPhone.isNotEmpty() && !isValid

                    // Notify about state change for local error display
                    onFieldStateChange?.invoke(
                        createPhoneNumber(
                            testTag, trimmedPhone, onValueChange, onValidPhoneNumber,
                            onFieldStateChange, label, phoneNumberUtil, modifier, enabled,
                            errorMessage, helperText, readOnly, onClick, placeholder,
                            trailingIcon, supportingText, onFocusChanged, keyboardActions, size,
                            isVisible, requestFocus
                        ).copy(isError = fieldIsError)
                    )
                },
                label = label,
                fieldType = MeterFieldType.TEXT,
                modifier = modifier,
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                keyboardActions = keyboardActions,
                visualTransformation = PhoneNumberVisualTransformation(phoneNumberUtil = phoneNumberUtil),
                isError = phoneIsError,
                errorMessage = errorMessage,
                helperText = helperText,
                readOnly = readOnly,
                onClick = onClick,
                placeholder = placeholder,
                trailingIcon = trailingIcon,
                supportingText = supportingText,
                onFocusChanged = onFocusChanged,
                size = size,
                isVisible = isVisible,
                requestFocus = requestFocus
            )
        }

        /**
         * Factory method to create an email field with validation.
         */
        fun createEmailAddress(
            testTag: String,
            value: String,
            onValueChange: (String) -> Unit,
            onValidEmailAddress: ((String?) -> Unit)? = null,
            onFieldStateChange: ((TextFieldState) -> Unit)? = null,
            label: StringWrapper,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState {
            // As with the phone factory, only the validation input is trimmed; the stored value
            // keeps any spaces the caller passed in.
            val normalizedValue = value.trim()

            fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

            // An empty string is never a valid email here. The check below keeps that case from
            // being shown as an error.
            val isValidEmail = isValidEmail(normalizedValue)
            // The error shows only for non-empty text that fails the pattern. For example, "user@"
            // is flagged while "" is not.
            val emailIsError = normalizedValue.isNotEmpty() && !isValidEmail

            // The wrapped onValueChange trims each edit, forwards it, and reports the trimmed
            // address to onValidEmailAddress only when it matches the pattern and is not blank;
            // otherwise it reports null. It then rebuilds the state through createEmailAddress
            // with the trimmed text and passes it, with the freshly computed isError, to
            // onFieldStateChange. The email keyboard is fixed, and no visual transformation is
            // applied.
            return TextFieldState(
                testTag = testTag,
                value = value,
                onValueChange = { email ->
                    val trimmedEmail = email.trim()
                    onValueChange(trimmedEmail)
                    val isValid = isValidEmail(trimmedEmail)
                    onValidEmailAddress?.invoke(if (isValid && trimmedEmail.isNotBlank()) trimmedEmail else null)
                    val fieldIsError = trimmedEmail.isNotEmpty() && !isValid

                    // Notify about state change for local error display
                    onFieldStateChange?.invoke(
                        createEmailAddress(
                            testTag, trimmedEmail, onValueChange, onValidEmailAddress,
                            onFieldStateChange, label, modifier, enabled, errorMessage,
                            helperText, readOnly, onClick, placeholder, trailingIcon,
                            supportingText, onFocusChanged, keyboardActions, size,
                            isVisible, requestFocus
                        ).copy(isError = fieldIsError)
                    )
                },
                label = label,
                fieldType = MeterFieldType.TEXT,
                modifier = modifier,
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                keyboardActions = keyboardActions,
                visualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
                isError = emailIsError,
                errorMessage = errorMessage,
                helperText = helperText,
                readOnly = readOnly,
                onClick = onClick,
                placeholder = placeholder,
                trailingIcon = trailingIcon,
                supportingText = supportingText,
                onFocusChanged = onFocusChanged,
                size = size,
                isVisible = isVisible,
                requestFocus = requestFocus
            )
        }

        /**
         * Factory method to create a currency field.
         */
        fun createCurrency(
            testTag: String,
            value: Long,
            onValueChange: (Long) -> Unit,
            currencyCode: String,
            label: StringWrapper,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            isError: Boolean = false,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState = TextFieldState(
            testTag = testTag,
            value = value.toString(), // Convert Long to String, don't format for display in TextField
            onValueChange = { currencyValue ->
                val longValue = currencyValue.toLongOrNull() ?: 0L
                onValueChange(longValue)
            },
            label = label,
            fieldType = MeterFieldType.CURRENCY,
            currencyCode = currencyCode,
            modifier = modifier,
            enabled = enabled,
            keyboardActions = keyboardActions,
            isError = isError,
            errorMessage = errorMessage,
            helperText = helperText,
            readOnly = readOnly,
            onClick = onClick,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            supportingText = supportingText,
            onFocusChanged = onFocusChanged,
            size = size,
            isVisible = isVisible,
            requestFocus = requestFocus
        )

        /**
         * Factory method to create a percentage field.
         */
        fun createPercentage(
            testTag: String,
            value: String,
            onValueChange: (String) -> Unit,
            label: StringWrapper,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            isError: Boolean = false,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState = TextFieldState(
            testTag = testTag,
            value = value,
            onValueChange = onValueChange,
            label = label,
            fieldType = MeterFieldType.PERCENTAGE,
            modifier = modifier,
            enabled = enabled,
            keyboardActions = keyboardActions,
            isError = isError,
            errorMessage = errorMessage,
            helperText = helperText,
            readOnly = readOnly,
            onClick = onClick,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            supportingText = supportingText,
            onFocusChanged = onFocusChanged,
            size = size,
            isVisible = isVisible,
            requestFocus = requestFocus
        )

        /**
         * Factory method to create a verification code field with digit filtering and length limit.
         */
        fun createVerificationCode(
            testTag: String,
            value: String,
            onValueChange: (String) -> Unit,
            onValidVerificationCode: ((String?) -> Unit)? = null,
            onFieldStateChange: ((TextFieldState) -> Unit)? = null,
            label: StringWrapper,
            modifier: Modifier = Modifier,
            enabled: Boolean = true,
            errorMessage: StringWrapper? = null,
            helperText: StringWrapper? = null,
            readOnly: Boolean = false,
            onClick: (() -> Unit)? = null,
            placeholder: StringWrapper? = null,
            trailingIcon: (@Composable () -> Unit)? = null,
            supportingText: (@Composable () -> Unit)? = null,
            onFocusChanged: ((Boolean) -> Unit)? = null,
            keyboardActions: KeyboardActions = KeyboardActions.Default,
            size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
            isVisible: Boolean = true,
            requestFocus: Boolean = false
        ): TextFieldState {
            // Unlike the phone and email factories, the incoming value is not trimmed. A value
            // with spaces, such as " 123456", is therefore checked as it stands.
            val normalizedValue = value
            // A value is valid only when it is exactly six characters and each one is a digit. For
            // example, "12345" and "12a456" are both invalid. Char.isDigit also accepts digits
            // from scripts other than ASCII.
            val isValidVerificationCode = normalizedValue.length == 6 && normalizedValue.all { it.isDigit() }
            // As elsewhere, an empty value counts as no error, while any other invalid value
            // raises the error flag on the first render.
            val verificationCodeIsError = normalizedValue.isNotEmpty() && !isValidVerificationCode

            // The wrapped onValueChange keeps only digit characters and at most the first six of
            // them. For example, pasting "12-34-567" becomes "123456", and letters are dropped
            // before they ever reach the caller. The filtered text is forwarded, then reported to
            // onValidVerificationCode once it has six digits, or null before that. The error flag
            // is set only for one to five digits. The rebuilt state from createVerificationCode,
            // with that flag copied in, goes to onFieldStateChange, and the numeric keyboard is
            // fixed here.
            return TextFieldState(
                testTag = testTag,
                value = value,
                onValueChange = { verificationCode ->
                    val filtered = verificationCode.filter { it.isDigit() }.take(6)
                    onValueChange(filtered)
                    val isValid = filtered.length == 6
                    onValidVerificationCode?.invoke(if (isValid) filtered else null)
                    val fieldIsError = filtered.isNotEmpty() && filtered.length != 6

                    // Notify about state change for local error display
                    onFieldStateChange?.invoke(
                        createVerificationCode(
                            testTag, filtered, onValueChange, onValidVerificationCode,
                            onFieldStateChange, label, modifier, enabled, errorMessage,
                            helperText, readOnly, onClick, placeholder, trailingIcon,
                            supportingText, onFocusChanged, keyboardActions, size,
                            isVisible, requestFocus
                        ).copy(isError = fieldIsError)
                    )
                },
                label = label,
                fieldType = MeterFieldType.VERIFICATION_CODE,
                modifier = modifier,
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                keyboardActions = keyboardActions,
                visualTransformation =
                androidx.compose.ui.text.input.VisualTransformation
                    .None,
                isError = verificationCodeIsError,
                errorMessage = errorMessage,
                helperText = helperText,
                readOnly = readOnly,
                onClick = onClick,
                placeholder = placeholder,
                trailingIcon = trailingIcon,
                supportingText = supportingText,
                onFocusChanged = onFocusChanged,
                size = size,
                isVisible = isVisible,
                requestFocus = requestFocus
            )
        }
    }
}
