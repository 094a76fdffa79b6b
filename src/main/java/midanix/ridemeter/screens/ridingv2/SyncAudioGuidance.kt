/*
 * Copies the audio guidance setting from the navigation UI state onto the currently held
 * Navigator. While no navigator is held, the safe call skips the update and nothing changes.
 */
package midanix.ridemeter.screens.ridingv2

import androidx.compose.runtime.MutableState
import com.google.android.libraries.navigation.Navigator
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationUiState

private fun syncAudioGuidance(
    sdkNavigationUiState: SdkNavigationUiState,
    navigatorInstanceDelegate: MutableState<Navigator?>,
) {
    navigatorInstanceDelegate.value?.setAudioGuidance(sdkNavigationUiState.navigatorAudioGuidance)
}
