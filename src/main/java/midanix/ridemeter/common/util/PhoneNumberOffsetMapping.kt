package midanix.ridemeter.common.util

import androidx.compose.ui.text.input.OffsetMapping

/**
 * Maps cursor offsets between the typed phone number and its formatted form. Only digits and "+"
 * count as significant, since the formatter drops everything else and adds its own separators; an
 * offset after n significant characters on one side maps to the place after the same n characters
 * on the other side.
 */
class PhoneNumberOffsetMapping(
    private val original: String,
    private val formatted: String
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int =
        positionAfter(formatted, significantCount(original, offset))

    override fun transformedToOriginal(offset: Int): Int =
        positionAfter(original, significantCount(formatted, offset))

    private fun isSignificant(char: Char) = char.isDigit() || char == '+'

    private fun significantCount(text: String, offset: Int): Int =
        text.take(offset.coerceIn(0, text.length)).count(::isSignificant)

    private fun positionAfter(text: String, count: Int): Int {
        if (count <= 0) return 0
        var seen = 0
        text.forEachIndexed { index, char ->
            if (isSignificant(char) && ++seen == count) return index + 1
        }
        return text.length
    }
}
