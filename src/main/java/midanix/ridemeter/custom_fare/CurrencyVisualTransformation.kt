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
        // The cursor keeps the number of digits before it, so symbols and separators are skipped;
        // the end of the input maps to the end.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset >= text.length) formatted.length else afterDigits(formatted, text.text.take(offset).count { it.isDigit() })

            override fun transformedToOriginal(offset: Int): Int =
                afterDigits(text.text, formatted.take(offset).count { it.isDigit() })
        }
        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }

    private fun afterDigits(s: String, digits: Int): Int {
        var seen = 0
        var i = 0
        while (i < s.length && seen < digits) {
            if (s[i].isDigit()) seen++
            i++
        }
        return i
    }
}
