/*
 * Shows a settings dialog for the default navigation app, the audio guidance level, Bluetooth
 * voice-over and whether rides start in navigation mode. The view model's currentSettings is
 * collected as state, and every control reads its checked or selected value from that snapshot.
 * Each tap launches a coroutine that calls a view model update, so the UI changes only once the
 * view model emits new settings. Closing is routed through the view model: buttons and outside
 * taps call onDialogDismissed, and onDismiss runs only when the view model's events flow reports
 * that the dialog is done.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.models.AudioGuidance
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.DataStoreRepository

/**
 * hideMuteState drops every section after the app list, showActions adds a Cancel button and makes
 * OK report the chosen app through onAppSelected, and the default view model is built by a factory
 * over the shared DataStoreRepository instance.
 */
@Composable
fun NavigationSettingsDialog(
    onDismiss: () -> Unit,
    hideMuteState: Boolean = false,
    title: String? = null,
    showActions: Boolean = false,
    onAppSelected: ((NavigationApp) -> Unit)? = null,
    viewModel: NavigationSettingsDialogViewModel = viewModel(factory = NavigationSettingsDialogViewModel.Factory(DataStoreRepository.getInstance())),
) {
    // Every emission recomposes the dialog, and the click lambdas below read settings as it was at
    // the last recomposition.
    val settings by viewModel.currentSettings.collectAsState()
    // This scope is tied to the dialog's composition, so update coroutines launched from it are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // Collect one-time events
    LaunchedEffect(viewModel) {
        // The effect is keyed on the view model instance, so collection restarts only if a
        // different view model is passed in, and it runs for as long as the dialog is composed.
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> {
                    // The parent's onDismiss is called only from this collector, never directly by
                    // the buttons, so the dialog stays open until the view model emits one of
                    // these events.
                    onDismiss()
                }

                is SettingDialogEvent.DialogDismissed -> {
                    onDismiss()
                }

                is SettingDialogEvent.Error -> {
                    // Handle error by dismissing dialog
                    onDismiss()
                }

                is SettingDialogEvent.ValidationError -> {
                    // Keep dialog open for validation errors
                }
            }
        }
    }

    // Custom with Unit means the content supplies its own controls and no single value is
    // returned, and an outside tap goes to the view model rather than straight to onDismiss.
    SettingDialog(
        config = SettingDialogConfig.Custom<Unit>(
            title = title ?: stringResource(R.string.navigation_settings),
            onDismiss = { viewModel.onDialogDismissed() },
            content = {
                Column(
                    modifier = Modifier.Companion
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.default_navigation_app),
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
                    )
                    // The list order sets the display order, and these labels are literal strings
                    // rather than string resources.
                    val options = listOf(
                        NavigationApp.METER to "In App",
                        NavigationApp.GOOGLE_MAPS to "Google Maps",
                        NavigationApp.WAZE to "Waze",
                    )
                    options.forEach { (app: NavigationApp, label: String) ->
                        ListItem(
                            headlineContent = { Text(label) },
                            leadingContent = {
                                val iconRes = when (app) {
                                    // Because this when yields a value, it must cover every
                                    // NavigationApp case, so adding an app also needs an icon
                                    // branch here.
                                    NavigationApp.METER -> R.drawable.ic_stat_notify_ubermeter
                                    NavigationApp.GOOGLE_MAPS -> R.drawable.google_maps_logo
                                    NavigationApp.WAZE -> R.drawable.waze
                                }
                                val tint = if (app == NavigationApp.METER) {
                                    // Only the in-app icon is tinted to onBackground so it stays
                                    // visible in light and dark themes, while the two brand logos
                                    // keep their own colours.
                                    ColorFilter.Companion.tint(MaterialTheme.colorScheme.onBackground)
                                } else null
                                Image(
                                    painter = painterResource(iconRes),
                                    contentDescription = null,
                                    modifier = Modifier.Companion.size(24.dp),
                                    colorFilter = tint,
                                )
                            },
                            trailingContent = {
                                RadioButton(
                                    selected = settings.defaultNavigationApp == app,
                                    onClick = {
                                        scope.launch {
                                            // The radio button and the whole row both call the
                                            // same update, and the button shows as selected only
                                            // after the view model's settings reflect the new app.
                                            viewModel.updateDefaultNavigationApp(app)
                                        }
                                    }
                                )
                            },
                            colors = ListItemDefaults.colors(
                                containerColor = Color.Transparent
                            ),
                            modifier = Modifier.Companion.clickable {
                                scope.launch {
                                    viewModel.updateDefaultNavigationApp(app)
                                }
                            }
                        )
                    }
                    // When hideMuteState is true, the Bluetooth and navigation-mode toggles are
                    // hidden as well as the mute options.
                    if (!hideMuteState) {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.mute_state),
                            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
                        )
                        // The labels are matched to entries by position, so the order of the
                        // labels must follow the declaration order of AudioGuidance, and the
                        // lookup throws if AudioGuidance ever has more than three entries.
                        val optionsMuteState = AudioGuidance.entries
                        val labelsMuteState = listOf(
                            stringResource(R.string.muted),
                            stringResource(R.string.alerts_only),
                            stringResource(R.string.unmuted)
                        )
                        // For example, index 0 takes the first AudioGuidance entry and the "muted"
                        // label, and index 2 takes the third entry and "unmuted".
                        optionsMuteState.forEachIndexed { index, state ->
                            val label = labelsMuteState[index]
                            ListItem(
                                headlineContent = { Text(label) },
                                trailingContent = {
                                    RadioButton(
                                        selected = settings.audioGuidance == state.value,
                                        onClick = {
                                            scope.launch {
                                                // The stored setting is the entry's value, not the
                                                // entry itself, and the radio selection compares
                                                // settings.audioGuidance against that same value.
                                                viewModel.updateAudioGuidance(state.value)
                                            }
                                        }
                                    )
                                },
                                colors = ListItemDefaults.colors(
                                    containerColor = Color.Transparent
                                ),
                                modifier = Modifier.Companion.clickable {
                                    scope.launch {
                                        viewModel.updateAudioGuidance(state.value)
                                    }
                                }
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.Companion
                                .clickable {
                                    scope.launch {
                                        // A row tap sends the opposite of the collected value, so
                                        // if isBluetoothEnabled is true, false is saved.
                                        viewModel.updateBluetoothEnabled(!settings.isBluetoothEnabled)
                                    }
                                },
                            verticalAlignment = Alignment.Companion.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = stringResource(R.string.play_voice_over_bluetooth),
                                modifier = Modifier.Companion.weight(1f)
                            )
                            Switch(
                                checked = settings.isBluetoothEnabled,
                                onCheckedChange = {
                                    scope.launch {
                                        // The Switch passes its new checked state, so a tap on the
                                        // switch sets the value directly instead of negating the
                                        // snapshot.
                                        viewModel.updateBluetoothEnabled(it)
                                    }
                                }
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.Companion
                                .clickable {
                                    scope.launch {
                                        // This uses the same negation as the Bluetooth row: if
                                        // defaultToNavigation is currently false, a row tap saves
                                        // true.
                                        viewModel.updateDefaultToNavigation(!settings.defaultToNavigation)
                                    }
                                },
                            verticalAlignment = Alignment.Companion.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = stringResource(R.string.default_to_navigation_mode),
                                modifier = Modifier.Companion.weight(1f)
                            )
                            Switch(
                                checked = settings.defaultToNavigation,
                                onCheckedChange = {
                                    scope.launch {
                                        viewModel.updateDefaultToNavigation(it)
                                    }
                                }
                            )
                        }
                    }
                }
            },
            confirmButton = {
                if (showActions) {
                    // The app handed to onAppSelected is the one in the latest collected settings,
                    // which already reflects any taps that the view model has saved and emitted.
                    TextButton(onClick = {
                        onAppSelected?.invoke(settings.defaultNavigationApp)
                        viewModel.onDialogDismissed()
                    }) {
                        // The button labels are literal strings and are not localised like the
                        // section titles.
                        Text("OK")
                    }
                } else {
                    // Without showActions, OK only asks the view model to dismiss, because the
                    // choices were already sent as they were tapped.
                    TextButton(onClick = { viewModel.onDialogDismissed() }) {
                        Text("OK")
                    }
                }
            },
            dismissButton = if (showActions) {
                {
                    // Cancel never calls onAppSelected and, like OK, leaves the closing to the
                    // events collector.
                    TextButton(onClick = { viewModel.onDialogDismissed() }) {
                        Text("CANCEL")
                    }
                }
            } else null
        )
    )
}
