/*
 * Shows the navigation settings as controls bound to the preferences that DataStoreRepository
 * exposes as a flow. Each control reads its checked state from the collected preferences. On
 * change it launches a coroutine on the composition's scope to write the new value back through
 * the repository. So a control's displayed state changes only when the flow emits a value
 * containing the write.
 */
package midanix.ridemeter.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MultiChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.preferences.DataStoreRepository

@Composable
fun NavigationSettingsScreen(dataStoreRepository: DataStoreRepository) {
    // Starts as null until the flow's first emission, so the fallbacks below decide what is shown
    // while preferences load.
    val userPreferences by dataStoreRepository.userPreferencesFlow.collectAsState(null)
    // Before loading finishes, the segment whose value equals AudioGuidance.SILENT's appears
    // checked and both switches appear off.
    val muteState = userPreferences?.navigationMuteState ?: AudioGuidance.SILENT.value
    val isBluetoothEnabled = userPreferences?.isNavigationBluetoothEnabled ?: false
    val defaultToNavigation = userPreferences?.defaultToNavigation ?: false
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.mute_state),
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        // Labels are looked up by each AudioGuidance entry's position, so this list needs one
        // label per entry, in the same order as the entries.
        val options = listOf(
            stringResource(R.string.muted),
            stringResource(R.string.alerts_only),
            stringResource(R.string.unmuted)
        )
        MultiChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            // The boolean passed to onCheckedChange is ignored, so tapping the already checked
            // segment stores the same value again instead of clearing it.
            AudioGuidance.entries.forEachIndexed { index, state ->
                SegmentedButton(
                    checked = muteState == state.value,
                    onCheckedChange = { coroutineScope.launch { dataStoreRepository.setNavigationMuteState(state.value) } },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    label = { Text(options[index]) }
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(R.string.play_voice_over_bluetooth),
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
            )
            // The switch follows the stored value rather than local state, so a tap shows only
            // after the repository write reaches the flow.
            Switch(
                checked = isBluetoothEnabled,
                onCheckedChange = { coroutineScope.launch { dataStoreRepository.setIsNavigationBluetoothEnabled(it) } }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(R.string.default_to_navigation_mode),
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically)
            )
            // Same write-then-observe pattern as the Bluetooth switch, using the
            // defaultToNavigation preference.
            Switch(
                checked = defaultToNavigation,
                onCheckedChange = { coroutineScope.launch { dataStoreRepository.setDefaultToNavigation(it) } }
            )
        }
    }
}
