package midanix.ridemeter.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import midanix.ridemeter.R
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil

/**
 * Shows a dialog for choosing the GPS accuracy threshold, in meters, that the meter uses when
 * deciding whether to log coordinates; saving it requires Meter Pro.
 */
@Composable
fun SetGPSAccuracyDialog(onDismiss: () -> Unit, onShowMeterProUpgrade: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repository = DataStoreRepository.instance
    // collectAsState starts at null, so the first composition sees no threshold until the
    // preferences flow emits.
    val gpsThreshold by repository.userPreferencesFlow.map { it.gpsAccuracyThreshold }.collectAsState(null)
    // remember captures gpsThreshold only on the first composition, when it is still null, so this
    // stays null until the slider is moved; the displays below fall back to the stored value.
    var tmpGpsThreshold by remember {
        mutableStateOf(gpsThreshold)
    }
    // Nothing is drawn while the stored threshold is null, so the dialog appears only after
    // preferences load.
    gpsThreshold?.let {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        if (InAppPurchaseUtil.instance.isMeterProEnabled.value) {
                            // Saving happens only after the slider has set a value; otherwise the
                            // click does nothing and the dialog stays open.
                            if (tmpGpsThreshold != null) {
                                scope.launch {
                                    // The null check above guards this read, and onDismiss runs in
                                    // the same coroutine only after the set call returns.
                                    repository.setGPSAccuracyThreshold(checkNotNull(tmpGpsThreshold))
                                    onDismiss()
                                }
                            }
                        } else {
                            // Without Meter Pro, the value is not saved, and the upgrade flow is
                            // requested instead.
                            onShowMeterProUpgrade()
                        }
                    }
                ) { confirmLabel() }
            },
            dismissButton = { TextButton(onClick = onDismiss) { dismissLabel() } },
            title = { dialogTitle() },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    Text(stringResource(id = R.string.gps_accuracy_body_1))
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(id = R.string.gps_accuracy_body_2))
                    Spacer(Modifier.height(8.dp))
                    // Shows the pending slider value, or the stored value if the slider has not
                    // been moved.
                    Text(
                        stringResource(
                            id = R.string.meter_will_log_coordinates_if_accuracy_is_within_meters,
                            tmpGpsThreshold ?: it
                        )
                    )
                    // Slider positions are rounded to Int by roundToInt before being stored in
                    // tmpGpsThreshold.
                    Slider(
                        value = (tmpGpsThreshold ?: it).toFloat(),
                        onValueChange = { tmpGpsThreshold = it.roundToInt() },
                        valueRange = 10f..50f,
                        steps = 39
                    )
                }
            }
        )
    }
}

@Composable
private fun confirmLabel() = Text(text = stringResource(R.string.set))

@Composable
private fun dismissLabel() = Text(text = stringResource(R.string.cancel))

@Composable
private fun dialogTitle() = Text(stringResource(R.string.gps_accuracy_threshold))
