/*
 * Renders the join-fleet dialog body from a JoinFleetUiState: a centred instruction line, a 16dp
 * gap, then the fleet code field. The field's state comes from the ui state and gets full width
 * and keyboard options added. Its keyboard action follows the confirm button's enabled flag.
 */
package midanix.ridemeter.screens.joinfleet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState

internal object ComposableSingletonsJoinFleetDialogKt {
    /**
     * Held as a val in an object, so BaseView receives the same lambda instance on every
     * recomposition; it reads only its argument and captures no other state.
     */
    internal val joinFleetContent: @Composable (JoinFleetUiState) -> Unit = { uiState ->
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = stringResource(R.string.enter_fleet_code_below_to_join),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Done is offered only while the confirm button is enabled; with the default disabled
            // button the keyboard shows no Done action.
            TextFieldFromState(
                uiState.joinCodeTextField.copy(
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        imeAction = if (uiState.dialogConfirmButton.isEnabled) ImeAction.Done else ImeAction.None,
                    ),
                ),
            )
        }
    }
}
