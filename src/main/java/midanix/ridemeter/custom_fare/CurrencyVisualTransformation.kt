package midanix.ridemeter.custom_fare

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import midanix.ridemeter.common.currency.CurrencyUtil

/**
 * Shows a typed amount in major units ("12.5") formatted for the currency ("$12.50"), while the
 * field's value stays as typed. (The textfield package's transformation reads minor units.)
 */
class CurrencyVisualTransformation(private val currencyCode: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        if (text.text.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val formatted = CurrencyUtil.formatAmount(text.text.toDoubleOrNull() ?: 0.0, currencyCode)
        // The cursor keeps its offset, clamped to each side; the end of the input maps to the end.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset >= text.length) formatted.length else minOf(offset, formatted.length)

            override fun transformedToOriginal(offset: Int): Int = minOf(offset, text.length)
        }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
