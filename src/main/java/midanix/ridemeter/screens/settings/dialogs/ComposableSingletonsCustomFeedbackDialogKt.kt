/*
 * Holds six stateless composable lambdas, each drawing one string resource as plain Text: send and
 * cancel labels, name, email and message labels, and a message placeholder.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

/**
 * The RowScope slots are button labels, which fits Material3 button content; the plain slots are
 * field labels and a placeholder.
 */
internal object ComposableSingletonsCustomFeedbackDialogKt {
  /**
   * Each value is created once when the object initializes, so every caller shares the same lambda
   * instance.
   */
  internal val `lambda$958388660`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.send))
  }

  internal val `lambda$-1500296352`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel))
  }

  internal val `lambda$-18024527`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.name))
  }

  internal val `lambda$1874838376`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.email))
  }

  internal val `lambda$-281289047`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.message))
  }

  internal val `lambda$-147702136`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.custom_feedback_message_placeholder))
  }
}
