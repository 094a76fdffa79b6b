/*
 * Renders the threshold dialog from three sources: the view model's stored threshold, a local
 * pending slider value and a local error message. Two effects keyed on the view model collect its
 * events and view effects. The composable calls onDismissRequest only in answer to those, never
 * straight from a button. Set sends the value on screen to onSettingValidatedAndSelected, while
 * Cancel and an outside tap go through onDialogDismissed first.
 */
package midanix.ridemeter.screens.settings.dialogs

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect

/**
 * Chooses the GPS accuracy threshold (10 to 50 meters) below which the meter logs a position.
 * The view model validates the value and saves it only for Meter Pro; without it, its paywall
 * effects (a toast, then the subscription route) are passed on through [onNavigateToRoute].
 */
@Composable
fun SetGPSAccuracyDialog(
    onDismissRequest: () -> Unit,
    onNavigateToRoute: (Any) -> Unit = {},
    viewModel: GPSAccuracyDialogViewModel = viewModel(
        factory = GPSAccuracyDialogViewModel.Factory(
            DataStoreRepository.getInstance(),
            SubscriptionRepository.getInstance(),
        ),
    ),
) {
    val context = LocalContext.current
    // Recomposes on every new stored value; while pendingThreshold is null, the slider and label
    // follow it.
    val currentThreshold by viewModel.currentThreshold.collectAsState()
    // The slider's value until Set is pressed; null means the stored value is shown.
    var pendingThreshold by remember { mutableStateOf<Int?>(null) }
    // Holds the text of the latest Error or ValidationError event, drawn in the error color below
    // the slider.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // collect suspends for as long as the flow runs, so events and view effects each need their
    // own effect. Keying on viewModel restarts both only if a different instance is passed.
    LaunchedEffect(viewModel) {
        // Saved and dismissed events both close the dialog. Error events keep it open and only
        // replace the message.
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismissRequest()
                is SettingDialogEvent.DialogDismissed -> onDismissRequest()
                is SettingDialogEvent.Error -> errorMessage = event.message
                is SettingDialogEvent.ValidationError -> errorMessage = event.message
            }
        }
    }
    LaunchedEffect(viewModel) {
        // Only ShowToast and NavigateToRoute are acted on here; every other effect type is ignored
        // by this dialog.
        viewModel.viewEffects.collect { effect ->
            when (effect) {
                is BaseViewEffect.ShowToast ->
                    Toast.makeText(context, effect.message.resolve(context), effect.duration).show()
                is BaseViewEffect.NavigateToRoute -> {
                    // The dialog is closed first, so onNavigateToRoute runs after
                    // onDismissRequest.
                    onDismissRequest()
                    onNavigateToRoute(effect.route)
                }
                else -> Unit
            }
        }
    }

    // Nothing is drawn until the stored threshold has loaded.
    currentThreshold?.let { stored ->
        val shown = pendingThreshold ?: stored
        AlertDialog(
            modifier = Modifier.testTag("gps_accuracy_dialog"),
            onDismissRequest = { viewModel.onDialogDismissed() },
            confirmButton = {
                FilledTonalButton(
                    onClick = { viewModel.onSettingValidatedAndSelected(shown) },
                    content = ComposableSingletonsSetGPSAccuracyDialogKt.setLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.onDialogDismissed() },
                    content = ComposableSingletonsSetGPSAccuracyDialogKt.cancelLabel,
                )
            },
            title = { Text(stringResource(R.string.gps_accuracy_threshold)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Invokes the shared body with this Column's ColumnScope as its receiver, so
                    // its paragraphs sit above the label and slider.
                    ComposableSingletonsSetGPSAccuracyDialogKt.body(this)
                    // The label formats shown, so it tracks the slider live: dragging to 25 shows
                    // 25 before Set is pressed.
                    Text(stringResource(R.string.meter_will_log_coordinates_if_accuracy_is_within_meters, shown))
                    // steps = 39 adds 39 stops between the ends, giving 41 positions one apart
                    // (10, 11, ..., 50). The toInt() in onValueChange therefore keeps the snapped
                    // whole value.
                    Slider(
                        value = shown.toFloat(),
                        onValueChange = { pendingThreshold = it.toInt() },
                        valueRange = 10f..50f,
                        steps = 39,
                    )
                    errorMessage?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}
