/*
 * Shows a Compose dialog for editing the global surge multiplier kept in DataStoreRepository. It
 * collects the preferences flow and draws nothing until a value arrives. It then seeds a text
 * field with that value once, since the remembered text is not refreshed by later emissions. On
 * confirm it parses the text and writes it back in a coroutine, closing only after the write
 * returns.
 */
package midanix.ridemeter.support

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import midanix.ridemeter.repository.DataStoreRepository

/**
 * The caller controls whether the dialog is shown; onDismiss runs on an outside tap, on Cancel, or
 * after a successful save.
 */
@Composable
fun SurgeDialog(onDismiss: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    val dataStoreRepository = DataStoreRepository.getInstance()
    val surgeFlow = dataStoreRepository.userPreferencesFlow.map { it.surgeGlobalMultiplier }
    // The initial null means no dialog appears until the first preference value is read.
    val surgeValue = surgeFlow.collectAsState(initial = null).value

    // Only render if data is loaded
    surgeValue?.let { initialSurgeValue ->
        // Holds the multiplier text being edited in the TextField
        var surgeMultiplierText by remember { mutableStateOf(TextFieldValue(initialSurgeValue.toString())) }

        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Set Surge Multiplier") },
            text = {
                TextField(
                    value = surgeMultiplierText,
                    onValueChange = { surgeMultiplierText = it },
                    label = { Text("Enter multiplier (e.g., 1.25)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        // Parse the string to a float when confirmed
                        val newMultiplier = surgeMultiplierText.text.toFloatOrNull()
                        if (newMultiplier != null) {
                            // Text that does not parse, such as "1.2x", gives null, so nothing is
                            // saved and the dialog stays open.
                            coroutineScope.launch {
                                dataStoreRepository.setSurgeGlobalMultiplier(newMultiplier)
                                // Dismissal comes after the suspend write, so the dialog stays
                                // visible until the save finishes.
                                onDismiss()
                            }
                        }
                    }
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            }
        )
    }
}
