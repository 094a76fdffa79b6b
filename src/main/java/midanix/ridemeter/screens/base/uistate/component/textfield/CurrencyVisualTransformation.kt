package midanix.ridemeter.screens.base.uistate.component.textfield

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import midanix.ridemeter.common.currency.CurrencyUtil

/**
 * Shows the typed digits as an amount formatted for the given currency code, while the field's
 * value stays as typed.
 */
class CurrencyVisualTransformation(private val currencyCode: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Empty input stays empty rather than being shown as a formatted zero.
        if (text.text.isEmpty()) {
            return TransformedText(AnnotatedString(""), OffsetMapping.Identity)
        }

        // Parse the raw input as a number, falling back to zero
        val rawAmount = text.text.toLongOrNull() ?: 0L
        
        // Format the amount using the currency utility
        val formattedText = CurrencyUtil.formatAmount(rawAmount, currencyCode)
        
        // Offsets are matched by the number of digits after the cursor, so symbols and separators
        // in the formatted text are skipped; the end of the input is pinned to the end of the
        // formatted text.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // A cursor at the end of the input goes to the end of the formatted text
                return if (offset >= text.text.length) {
                    formattedText.length
                } else {
                    // Otherwise keep the same number of digits after the cursor
                    positionWithDigitsAfter(formattedText, text.text.substring(offset).count { it.isDigit() })
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Map back to original position
                val clamped = offset.coerceIn(0, formattedText.length)
                return positionWithDigitsAfter(text.text, formattedText.substring(clamped).count { it.isDigit() })
            }
        }

        return TransformedText(AnnotatedString(formattedText), offsetMapping)
    }

    private fun positionWithDigitsAfter(s: String, digits: Int): Int {
        var seen = 0
        var i = s.length
        while (i > 0 && seen < digits) {
            i--
            if (s[i].isDigit()) seen++
        }
        return i
    }
}
