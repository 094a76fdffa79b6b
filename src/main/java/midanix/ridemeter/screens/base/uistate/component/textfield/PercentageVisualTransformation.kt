/*
 * Shows the raw input with a percent sign appended, leaving the stored text unchanged. Cursor
 * positions map one to one, because the sign comes after every input character.
 */
package midanix.ridemeter.screens.base.uistate.component.textfield

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class PercentageVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        val formattedText = "$originalText%"
        
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = offset
            // Only the position after the appended sign has no original counterpart. For example,
            // "15" shown as "15%" maps offset 3 back to 2.
            override fun transformedToOriginal(offset: Int): Int = 
                if (offset > text.length) text.length else offset
        }
        
        return TransformedText(AnnotatedString(formattedText), offsetMapping)
    }
}
