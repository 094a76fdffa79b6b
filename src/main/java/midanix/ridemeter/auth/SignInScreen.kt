/*
 * Renders the sign-in screen. The public composable reads the view model's navigateBackAfterSignIn
 * flag and wraps its onBackPressed in a lambda. It hands both to a private overload that draws a
 * top bar and the sign-in buttons. The back arrow and the optional dismiss text both call that
 * same callback.
 */
package midanix.ridemeter.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

@Composable
fun SignInScreen(viewModel: SignInViewModel) {
    // Passing plain values keeps the private overload free of the view model, so it can be
    // composed with any flag and callback.
    SignInScreen(navigateBackAfterSignIn = viewModel.navigateBackAfterSignIn, onBackPressed = { viewModel.onBackPressed() })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignInScreen(navigateBackAfterSignIn: Boolean, onBackPressed: () -> Unit) {
    Scaffold (
        topBar = {
            TopAppBar(
                title = { Text("Ridemeter") },
                navigationIcon = {
                    IconButton(onClick = { onBackPressed() }) {
                        // contentDescription is null, so accessibility services get no label for
                        // this button.
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    // The dismiss action is only offered when the caller expects to return after sign-in
                    if (navigateBackAfterSignIn) {
                        // The label is loaded from string resources through the current Context,
                        // and tapping it acts like the back arrow.
                        Text(LocalContext.current.getString(R.string.dismiss), modifier = Modifier.clickable { onBackPressed() })
                    }
                }
            )
        },
        content = {
            Column(Modifier.fillMaxWidth().padding(it), horizontalAlignment = Alignment.CenterHorizontally) {
                // Applying the Scaffold's inner padding keeps the buttons clear of the top bar.
                SignInButtons(modifier = Modifier.padding(top = 16.dp))
            }
        }
    )
}
