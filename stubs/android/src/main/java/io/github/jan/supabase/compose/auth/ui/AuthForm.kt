// A stand-in for Supabase's compose-auth-ui AuthForm and LocalAuthState, which no registry serves
// here for Supabase 3.x on Android. AuthForm gives its content an AuthState in which each field
// inside records whether its input is valid; validForm is true while every such field is.
package io.github.jan.supabase.compose.auth.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect

class AuthState {
    private val fieldValidity = mutableStateMapOf<Any, Boolean>()

    val validForm: Boolean
        get() = fieldValidity.values.all { it }

    internal fun setValid(field: Any, valid: Boolean) {
        fieldValidity[field] = valid
    }

    internal fun remove(field: Any) {
        fieldValidity.remove(field)
    }
}

val LocalAuthState = compositionLocalOf { AuthState() }

@Composable
fun AuthForm(
    state: AuthState = remember { AuthState() },
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalAuthState provides state, content = content)
}

/** Records [valid] for the calling field in the surrounding AuthForm until the field leaves. */
@Composable
internal fun ReportValidity(valid: Boolean) {
    val state = LocalAuthState.current
    val field = remember { Any() }
    SideEffect { state.setValid(field, valid) }
    DisposableEffect(state) {
        onDispose { state.remove(field) }
    }
}
