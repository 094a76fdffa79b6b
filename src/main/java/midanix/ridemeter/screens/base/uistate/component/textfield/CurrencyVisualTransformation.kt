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
        
        // Offsets pass through unchanged and are clamped to each side's length; only the end of
        // the input is pinned to the end of the formatted text.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // A cursor at the end of the input goes to the end of the formatted text
                return if (offset >= text.text.length) {
                    formattedText.length
                } else {
                    // Otherwise keep the offset, clamped to the formatted length
                    minOf(offset, formattedText.length)
                }
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Map back to original position
                return if (offset > text.text.length) text.text.length else offset
            }
        }

        return TransformedText(AnnotatedString(formattedText), offsetMapping)
    }
}
