/*
 * Wraps OutlinedTextField with the app's defaults and derives its look from two enums: size picks
 * the text style, and fieldType picks the keyboard type and, for percentages, the visual
 * transformation. Each field stays single-line, full-width and rounded.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import midanix.ridemeter.screens.base.uistate.component.textfield.PercentageVisualTransformation

/**
 * The app's outlined single-line text field. An error message, when given, replaces the
 * supporting text below the field.
 */
@Composable
fun MeterTextField(
  value: String,
  onValueChange: (String) -> Unit,
  label: String?,
  modifier: Modifier = Modifier,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  visualTransformation: VisualTransformation = VisualTransformation.None,
  isError: Boolean = false,
  error: String? = null,
  supportingText: String? = null,
  size: MeterTextFieldSize = MeterTextFieldSize.NORMAL,
  fieldType: MeterFieldType = MeterFieldType.TEXT,
) {
  // The style is computed on each recomposition from the current MaterialTheme typography.
  val textStyle = when (size) {
    MeterTextFieldSize.NORMAL -> MaterialTheme.typography.bodyLarge
    // LARGE starts from headlineSmall but fixes the size at 28sp and centres the text.
    MeterTextFieldSize.LARGE -> MaterialTheme.typography.headlineSmall.copy(fontSize = 28.sp, textAlign = TextAlign.Center)
  }
  // The error string is shown whenever it is non-null, independent of isError, which only drives
  // the error colouring.
  val bottomText = error ?: supportingText
  // Null label or bottom text leaves that slot null rather than empty, and fillMaxWidth is
  // appended after the caller's modifier.
  OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier.fillMaxWidth(),
    textStyle = textStyle,
    label = label?.let { { Text(it) } },
    supportingText = bottomText?.let { { Text(it) } },
    isError = isError,
    visualTransformation = if (fieldType == MeterFieldType.PERCENTAGE) PercentageVisualTransformation() else visualTransformation,
    keyboardOptions = when (fieldType) {
      // TEXT passes the caller's options through unchanged.
      MeterFieldType.TEXT -> keyboardOptions
      // copy keeps the caller's other options, such as the IME action, and replaces only the
      // keyboard type.
      MeterFieldType.CURRENCY -> keyboardOptions.copy(keyboardType = KeyboardType.Number)
      // PERCENTAGE asks for a Decimal keyboard, and the caller's visualTransformation is ignored
      // in favour of PercentageVisualTransformation.
      MeterFieldType.PERCENTAGE -> keyboardOptions.copy(keyboardType = KeyboardType.Decimal)
    },
    keyboardActions = keyboardActions,
    singleLine = true,
    shape = RoundedCornerShape(12.dp),
  )
}
