package midanix.ridemeter.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The sign-in options of SignInScreen: Google sign-in and the emailed sign-in code. */
@Composable
fun SignInButtons(modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        AuthWithOTPScreen()
    }
}
