/*
 * Renders one outlined text field, plus optional error and helper lines, from a TextFieldState.
 * First it picks a value handler, visual transformation and keyboard options for the field type.
 * Then it sets up focus and click handling around one shared interaction source, which feeds both
 * focus tracking and read-only click detection. Finally it builds the field and the message lines
 * under it. The field never holds its own text: each edit goes back through the state's callback,
 * and the field shows whatever value the state supplies next.
 */
package midanix.ridemeter.screens.base.uistate.component.textfield

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Renders an [OutlinedTextField] from a [TextFieldState].
 *
 * Handles modifier chain ordering, keyboard configuration, input interception
 * (currency digit processing), focus requests and error/helper display.
 */
@Composable
fun TextFieldFromState(textFieldState: TextFieldState) {
    // Returning here comes before every remember call, so a hidden field composes nothing. When it
    // becomes visible again, its interaction source and focus requester start fresh.
    if (!textFieldState.isVisible) return

    // These are declared without values, so every branch of the when below must assign all three
    // before they are used.
    val onValueChange: (String) -> Unit
    val visualTransformation: VisualTransformation
    val keyboardOptions: KeyboardOptions

    when (textFieldState.fieldType) {
        MeterFieldType.CURRENCY -> {
            // With no currency code, the filtered digit string is shown without currency
            // formatting.
            visualTransformation = if (textFieldState.currencyCode != null) {
                CurrencyVisualTransformation(textFieldState.currencyCode)
            } else {
                VisualTransformation.None
            }
            // The lambda is remembered per state instance and reads the current value only when it
            // is called. For example, value "12" with raw input "123" gives "123". Value "0" with
            // input "05" gives "5". Input "abc" gives "0".
            onValueChange = remember(textFieldState) {
                { rawInput: String ->
                    // Keep only the digit characters of the input
                    val digits = rawInput.filter { it.isDigit() }
                    // When state is "0" the user is replacing the placeholder, so leading
                    // zeros are dropped from the new input. Otherwise keep the full digit string.
                    val stripped = if (textFieldState.value == "0") {
                        // An all-zero entry such as "000" trims to empty and falls back to "0", so
                        // the value never becomes an empty string.
                        digits.trimStart('0').ifEmpty { "0" }
                    } else {
                        digits.ifEmpty { "0" }
                    }
                    textFieldState.onValueChange(stripped)
                }
            }
            // copy keeps the caller's other options, such as the IME action, and only forces the
            // numeric keyboard.
            keyboardOptions = textFieldState.keyboardOptions.copy(
                keyboardType = KeyboardType.Number,
            )
        }
        // Unlike currency, percentage input goes straight to the state's callback without any
        // filtering.
        MeterFieldType.PERCENTAGE -> {
            onValueChange = textFieldState.onValueChange
            visualTransformation = PercentageVisualTransformation()
            keyboardOptions = textFieldState.keyboardOptions.copy(
                keyboardType = KeyboardType.Decimal,
            )
        }
        // These types use the caller's handler, transformation and keyboard options unchanged.
        MeterFieldType.TEXT,
        MeterFieldType.PHONE_NUMBER,
        MeterFieldType.EMAIL_ADDRESS,
        MeterFieldType.VERIFICATION_CODE,
        -> {
            onValueChange = textFieldState.onValueChange
            visualTransformation = textFieldState.visualTransformation
            keyboardOptions = textFieldState.keyboardOptions
        }
    }

    val onFocusChangedWithAnalytics = textFieldState.onFocusChangedWithAnalytics

    // LARGE also centers the text and adds horizontal padding further down, so size affects three
    // places.
    val textFieldTextStyle = when (textFieldState.size) {
        MeterTextFieldSize.NORMAL -> MaterialTheme.typography.bodyLarge
        MeterTextFieldSize.LARGE -> MaterialTheme.typography.headlineSmall.copy(fontSize = 28.sp)
    }

    // Remembered so the same source survives recomposition, and passed to the field so its focus
    // and press events can be observed here.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on the flag alone, so focus is requested when requestFocus changes. A flag that stays
    // true does not request focus again on later recompositions.
    LaunchedEffect(textFieldState.requestFocus) {
        if (textFieldState.requestFocus && textFieldState.isVisible && textFieldState.enabled) {
            focusRequester.requestFocus()
            // The keyboard controller may be absent, so showing the keyboard is skipped when it is
            // null.
            keyboardController?.show()
        }
    }

    // Re-keyed on the readOnly and click-handler check, so later changes start or stop
    // collection, and the latest callback is always invoked. Reacting to Release fires once per
    // tap, after the finger lifts.
    val currentOnClick by rememberUpdatedState(textFieldState.onClickWithAnalytics)
    // Only read-only fields with a click handler collect press events. Editable fields keep normal
    // tap behaviour.
    val handlesClick = textFieldState.readOnly && textFieldState.onClickWithAnalytics != null
    LaunchedEffect(interactionSource, handlesClick) {
        if (handlesClick) {
            interactionSource.interactions.collect { interaction -> when (interaction) {
                is PressInteraction.Release -> currentOnClick?.invoke()
            } }
        }
    }

    // This effect also runs on first composition, so the focus handler is first called with false
    // before any user interaction.
    LaunchedEffect(isFocused) {
        onFocusChangedWithAnalytics?.invoke(isFocused)
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null placeholder leaves the field's placeholder slot empty instead of rendering a
        // blank Text.
        val placeholderText = textFieldState.placeholder?.resolve()
        OutlinedTextField(
            value = textFieldState.value,
            onValueChange = onValueChange,
            modifier = textFieldState.modifier
                .fillMaxWidth()
                .testTag(textFieldState.testTag)
                .focusRequester(focusRequester)
                .then(if (textFieldState.size == MeterTextFieldSize.LARGE) Modifier.padding(horizontal = 16.dp) else Modifier)
                .then(if (textFieldState.readOnly) Modifier.alpha(0.6f) else Modifier),
            enabled = textFieldState.enabled,
            readOnly = textFieldState.readOnly,
            textStyle = textFieldTextStyle.copy(
                textAlign = if (textFieldState.size == MeterTextFieldSize.LARGE) {
                    TextAlign.Center
                } else {
                    TextAlign.Start
                },
            ),
            label = {
                Text(text = textFieldState.label.resolve())
            },
            placeholder = if (placeholderText != null) {
                { Text(text = placeholderText) }
            } else {
                null
            },
            trailingIcon = textFieldState.trailingIcon,
            supportingText = textFieldState.supportingText,
            isError = textFieldState.isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = textFieldState.keyboardActions,
            singleLine = textFieldState.singleLine,
            interactionSource = interactionSource,
            shape = RoundedCornerShape(12.dp),
        )

        // An error message appears only when isError is true and the resolved text is not blank.
        // With isError true and no message, only the field's error styling shows.
        val errorMessageText = textFieldState.errorMessage?.resolve()
        if (errorMessageText != null && textFieldState.isError && errorMessageText.isNotBlank()) {
            // Padding on an empty Spacer makes a 4 dp gap: 2 dp on each side of zero content.
            Spacer(Modifier.padding(2.dp))
            Text(
                text = errorMessageText,
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Helper text does not depend on the error state, so both lines can appear together, with
        // the error line first.
        val helperTextResolved = textFieldState.helperText?.resolve()
        if (helperTextResolved != null && helperTextResolved.isNotBlank()) {
            Spacer(Modifier.padding(2.dp))
            Text(
                text = helperTextResolved,
                modifier = Modifier.padding(start = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
