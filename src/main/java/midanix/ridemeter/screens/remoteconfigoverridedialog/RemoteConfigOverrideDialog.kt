/*
 * Shows a dialog that lists remote config entries and lets each one be switched to a local
 * override and, for non-boolean types, edited as text. The composable reads a UI state flow from
 * the view model and reports every toggle, edit, clear-all and dismiss back to it as calls keyed
 * by the entry key. Closing is driven by the view model's event flow, not by the dialog's own
 * dismiss callback. Each row keeps its own text state so typing shows at once while each change is
 * also sent upward.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.common.settingdialog.SettingDialog

@Composable
fun RemoteConfigOverrideDialog(
    onDismiss: () -> Unit,
    viewModel: RemoteConfigOverrideDialogViewModel = viewModel(factory = RemoteConfigOverrideDialogViewModel.Factory()),
) {
    // Each new state emitted by the view model recomposes the list, so rows show the view model's
    // values rather than anything held here, apart from the text field copy.
    val uiState by viewModel.uiState.collectAsState()

    // The collector is keyed on the view model instance, so it starts once per instance and stays
    // active while the dialog is in composition. Every event except ValidationError closes the
    // dialog through the host's onDismiss; a validation error leaves it open.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismiss()
                is SettingDialogEvent.DialogDismissed -> onDismiss()
                is SettingDialogEvent.Error -> onDismiss()
                is SettingDialogEvent.ValidationError -> Unit // No-op
            }
        }
    }

    SettingDialog(
        config =
            SettingDialogConfig.Custom<Unit>(
                title = stringResource(R.string.remote_config_overrides_title),
                onDismiss = { viewModel.onDialogDismissed() },
                content = {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // A header item above the entries holds the clear-all action.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The weighted spacer takes all free width, pushing the clear-all
                                // button to the right edge.
                                Spacer(modifier = Modifier.weight(1f))
                                TextButton(
                                    onClick = { viewModel.onClearAllOverrides() },
                                ) {
                                    Text(text = stringResource(R.string.remote_config_clear_all))
                                }
                            }
                        }
                        // Rows are added without a key, so Compose tracks them by position in the
                        // list.
                        items(uiState.overrides) { override ->
                            RemoteConfigOverrideItem(
                                override = override,
                                onToggle = { isOverridden ->
                                    viewModel.onOverrideToggled(override.key, isOverridden)
                                },
                                onValueChange = { newValue ->
                                    viewModel.onOverrideValueChanged(override.key, newValue)
                                },
                            )
                        }
                    }
                },
            ),
    )
}

@Composable
private fun RemoteConfigOverrideItem(
    override: RemoteConfigOverride,
    onToggle: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
) {
    // The text is held locally and seeded from the override value, or from the effective value
    // when there is none. Because remember is keyed on both values, a new value from the view
    // model resets the text; for example, an override changing from "5" to "7" makes the field
    // show "7" again.
    val state =
        remember(override.overrideValue, override.effectiveValue) {
            mutableStateOf(override.overrideValue ?: override.effectiveValue)
        }

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
        ) {
            // Header row with display name, key, and toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = override.displayName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (override.isOverridden) FontWeight.Bold else FontWeight.Medium,
                    )
                    Text(
                        text = override.key,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (override.isOverridden) FontWeight.Bold else FontWeight.Normal,
                    )
                }

                // For BOOLEAN entries the switch shows the effective value, read with Kotlin's
                // toBoolean, so only "true" in any letter case turns it on and "1" or "yes" leave
                // it off. For other types the switch is on exactly when an override value exists.
                val isEnabled =
                    when (override.valueType) {
                        RemoteConfigValueType.BOOLEAN -> {
                            override.effectiveValue.toBoolean()
                        }

                        else -> {
                            override.overrideValue != null
                        }
                    }
                // The new checked state is passed unchanged to the view model as the override flag
                // for this key.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { onToggle(it) },
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Current value display
            Text(
                text = stringResource(R.string.remote_config_firebase_value, override.currentValue),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Overridden marker
            if (override.isOverridden) {
                // A large bold label in the primary colour marks entries whose override flag is
                // set.
                Text(
                    text = stringResource(R.string.overridden),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // Value editing field (only shown for overridden non-boolean values)
            if (override.overrideValue != null && override.valueType != RemoteConfigValueType.BOOLEAN) {
                // The editor appears only for non-boolean entries that already have an override
                // value, so a boolean entry is changed only with its switch.
                Spacer(modifier = Modifier.height(8.dp))

                // Each edit updates the local text first and then sends the same string to the
                // view model, keeping the field responsive even before new state arrives.
                OutlinedTextField(
                    value = state.value,
                    onValueChange = {
                        state.value = it
                        onValueChange(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.remote_config_value)) },
                    trailingIcon =
                        if (override.valueType == RemoteConfigValueType.BOOLEAN) {
                            // For boolean fields, show quick toggle buttons

                            {
                                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                    TextButton(
                                        onClick = {
                                            state.value = "true"
                                            onValueChange("true")
                                        },
                                    ) {
                                        Text(stringResource(R.string.settings_true))
                                    }
                                    TextButton(
                                        onClick = {
                                            state.value = "false"
                                            onValueChange("false")
                                        },
                                    ) {
                                        Text(stringResource(R.string.settings_false))
                                    }
                                }
                            }
                        } else {
                            null
                        },
                    supportingText = {
                        Text(
                            text =
                                when (override.valueType) {
                                    RemoteConfigValueType.BOOLEAN -> stringResource(R.string.remote_config_boolean_supporting_text)
                                    // The supporting hint beneath the field is chosen by value
                                    // type, with one string resource for each type.
                                    RemoteConfigValueType.LONG -> stringResource(R.string.remote_config_long_supporting_text)
                                    RemoteConfigValueType.DOUBLE -> stringResource(R.string.remote_config_double_supporting_text)
                                    RemoteConfigValueType.STRING -> stringResource(R.string.remote_config_string_supporting_text)
                                },
                        )
                    },
                    singleLine = false,
                    keyboardOptions =
                        when (override.valueType) {
                            // LONG entries get a number keyboard and DOUBLE a decimal one; the
                            // keyboard type only picks the soft keyboard and does not stop other
                            // characters from being typed or pasted.
                            RemoteConfigValueType.LONG -> KeyboardOptions(keyboardType = KeyboardType.Number)
                            RemoteConfigValueType.DOUBLE -> KeyboardOptions(keyboardType = KeyboardType.Decimal)
                            else -> KeyboardOptions.Default
                        },
                )
            }
        }
    }
}
