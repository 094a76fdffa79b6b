/*
 * Formats phone input for display while the user types, leaving the edited text itself unchanged.
 * filter feeds each digit and plus sign of the trimmed text into a libphonenumber as-you-type
 * formatter for the region. It then passes the raw and formatted strings to
 * PhoneNumberOffsetMapping as the offset mapping.
 */
package midanix.ridemeter.common.util

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

class PhoneNumberVisualTransformation(
    private val regionCode: String = Locale.getDefault().country,
    private val phoneNumberUtil: PhoneNumberUtil
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Handle empty or very short inputs
        val originalString = text.text.trim()
        if (originalString.isEmpty() || originalString == "+") {
            return TransformedText(text, OffsetMapping.Identity)
        }

        val formattedText = try {
            // A new formatter on each call means no state carries over from earlier text, and the
            // last inputDigit result holds the whole formatted number.
            val formatter = phoneNumberUtil.getAsYouTypeFormatter(regionCode)
            var result = ""

            for (char in originalString) {
                // Other characters are skipped, so text without digits or a plus, such as "abc",
                // leaves result empty and shows the trimmed original.
                if (char.isDigit() || char == '+') {
                    result = formatter.inputDigit(char)
                }
            }

            // If we couldn't format, fall back to original string
            if (result.isEmpty()) originalString else result

        } catch (e: Exception) {
            // If libphonenumber fails, return original string
            originalString
        }

        return TransformedText(
            AnnotatedString(formattedText),
            PhoneNumberOffsetMapping(originalString, formattedText)
        )
    }
}
