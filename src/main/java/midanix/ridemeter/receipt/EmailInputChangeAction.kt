/*
 * Stores each edited text field value, with its text and selection together, in the shared email
 * input state.
 */
package midanix.ridemeter.receipt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class EmailInputChangeAction(
    private val emailInputValue: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        emailInputValue.value = it
    }
}
