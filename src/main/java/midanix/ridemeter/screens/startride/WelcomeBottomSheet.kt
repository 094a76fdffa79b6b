package midanix.ridemeter.screens.startride

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Welcome bottom sheet on the start ride screen.
 *
 * @param visible Whether the bottom sheet should be shown
 * @param onDismiss Called when user manually dismisses the sheet
 * @param onContinue Called when user clicks Continue button
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WelcomeBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
) {
    // The sheet and its remembered state leave composition when visible is false, so each time it
    // reappears it starts from a fresh sheet state.
    if (visible) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(),
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            // The sheet passes no onDismiss, so it shows only Continue; the sheet itself is closed
            // by swiping it down or tapping outside, which calls onDismiss.
            WelcomeContent(
                onContinue = onContinue,
                onDismiss = null,
                modifier =
                    Modifier.padding(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = 32.dp,
                    ),
            )
        }
    }
}

/**
 * WelcomeContent - Content of the welcome bottom sheet.
 *
 * @param onContinue Called when user clicks Continue button
 * @param onDismiss Called when user clicks Dismiss button (optional, the button is shown only when provided)
 * @param modifier Modifier to apply to the container
 * @param style Text style of the title
 */
@Composable
fun WelcomeContent(
    onContinue: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    style: TextStyle =
        MaterialTheme.typography.headlineMedium.copy(
            fontWeight = FontWeight.Bold,
        ),
) {
    // The caller's modifier comes first, so padding passed in (as the sheet does) wraps the
    // full-width column.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.welcome_to_meter),
            textAlign = TextAlign.Center,
            style = style,
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.welcome_to_meter_description),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(modifier = Modifier.height(24.dp))

        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.continue_label))
        }

        // The spacer sits inside the null check so that, without a Dismiss button, no empty gap is
        // left below Continue.
        onDismiss?.let {
            Spacer(modifier = Modifier.height(8.dp))

            OutlinedButton(
                onClick = it,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.dismiss))
            }
        }
    }
}
