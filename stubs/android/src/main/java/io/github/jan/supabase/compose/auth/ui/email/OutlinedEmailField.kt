// A stand-in for Supabase compose-auth-ui's OutlinedEmailField, which no registry serves here for
// Supabase 3.x on Android: an OutlinedTextField that reports to the surrounding AuthForm whether its
// text is an email address, and marks a non-empty invalid one as an error.
package io.github.jan.supabase.compose.auth.ui.email

import android.util.Patterns
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import io.github.jan.supabase.compose.auth.ui.ReportValidity

@Composable
fun OutlinedEmailField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val valid = Patterns.EMAIL_ADDRESS.matcher(value.text).matches()
    ReportValidity(valid)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        isError = value.text.isNotEmpty() && !valid,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
}
