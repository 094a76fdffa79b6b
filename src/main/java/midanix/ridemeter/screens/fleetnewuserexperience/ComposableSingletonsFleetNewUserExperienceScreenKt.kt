package midanix.ridemeter.screens.fleetnewuserexperience

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/**
 * Holds one shared instance of the map-only content lambda, reused wherever it is passed.
 */
internal object ComposableSingletonsFleetNewUserExperienceScreen {
  // Scaffold content that shows only the map; the padding is not used.
  internal val `lambda$1537763864`: @Composable (PaddingValues) -> Unit =
    { _ ->
      MapView()
    }
}
