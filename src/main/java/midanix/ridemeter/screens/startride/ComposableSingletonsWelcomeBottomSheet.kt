/*
 * Provides fixed composable lambdas for the welcome bottom sheet: the standard Material 3 drag
 * handle and the labels of its continue and not-now buttons, both read from string resources.
 */
package midanix.ridemeter.screens.startride

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsWelcomeBottomSheet {
  internal val dragHandleLambda: @Composable () -> Unit = { BottomSheetDefaults.DragHandle() }

  /**
   * The RowScope receiver matches the content slot of a Material button, so the lambda can be
   * passed in directly.
   */
  internal val continueButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.continue_string))
  }

  internal val notNowButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.not_now))
  }
}
