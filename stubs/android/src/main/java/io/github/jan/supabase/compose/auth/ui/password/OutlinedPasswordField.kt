// A stand-in for Supabase compose-auth-ui's password field and rules (OutlinedPasswordField,
// PasswordRule, rememberPasswordRuleList), which no registry serves here for Supabase 3.x on
// Android: an OutlinedTextField that checks its text against the rules, shows the first broken
// rule's description, and reports to the surrounding AuthForm whether all of them hold.
package io.github.jan.supabase.compose.auth.ui.password

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import io.github.jan.supabase.compose.auth.ui.ReportValidity

class PasswordRule(val description: String, val predicate: (String) -> Boolean) {
    companion object {
        fun minLength(length: Int, description: String) = PasswordRule(description) { it.length >= length }

        fun maxLength(length: Int, description: String) = PasswordRule(description) { it.length <= length }
    }
}

@Composable
fun rememberPasswordRuleList(vararg rules: PasswordRule): List<PasswordRule> =
    remember(*rules.map { it.description }.toTypedArray()) { rules.toList() }

@Composable
fun OutlinedPasswordField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    rules: List<PasswordRule>,
    modifier: Modifier = Modifier,
    visualTransformation: () -> VisualTransformation,
    label: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    val broken = rules.firstOrNull { !it.predicate(value.text) }
    ReportValidity(broken == null)
    val shownError = broken?.takeIf { value.text.isNotEmpty() }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        trailingIcon = trailingIcon,
        isError = shownError != null,
        supportingText = shownError?.let { rule -> @Composable { Text(rule.description) } },
        visualTransformation = visualTransformation(),
        singleLine = true,
    )
}
