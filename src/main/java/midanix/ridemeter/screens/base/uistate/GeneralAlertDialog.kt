/*
 * Describes an alert dialog as data and renders it with Material 3's AlertDialog. The data class
 * holds string resource ids, format arguments, visibility and enabled flags, and private
 * callbacks. The composable resolves the strings and shows an optional message and spinner. It
 * wires the buttons to wrapper lambdas that send an analytics event named from testTag before
 * running the stored callback. Each analytics call swallows exceptions, so a tracking failure does
 * not stop the dialog's action.
 */
package midanix.ridemeter.screens.base.uistate

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.repository.AnalyticsRepository

/**
 * Callbacks are private, so callers reach them only through the analytics wrappers. testTag has no
 * default and names every derived tag and event; for example, testTag "logout" gives the event
 * "logout_confirm_button:clicked".
 */
data class GeneralAlertDialog(
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int? = null,
    val titleArgs: List<Any> = emptyList(),
    val messageArgs: List<Any> = emptyList(),
    val isLoadingSpinnerVisible: Boolean = false,
    val isConfirmButtonVisible: Boolean = false,
    val isConfirmButtonEnabled: Boolean = true,
    val isConfirmButtonDestructive: Boolean = false,
    private val onConfirmButtonTapped: () -> Unit = {},
    @StringRes val confirmButtonStringRes: Int = R.string.ok,
    val isDismissButtonVisible: Boolean = false,
    val isDismissButtonEnabled: Boolean = true,
    private val onDismissButtonTapped: () -> Unit = {},
    @StringRes val dismissButtonStringRes: Int = R.string.cancel,
    private val onDismissRequest: () -> Unit = {},
    val testTag: String,
) {
    fun getConfirmButtonTestTag(): String = "${testTag}_confirm_button"
    fun getDismissButtonTestTag(): String = "${testTag}_dismiss_button"

    // Returns a new lambda on each call. Invoking it tracks the click, then runs
    // onConfirmButtonTapped even if getInstance or track threw.
    fun getOnConfirmButtonTappedWithAnalytics(): () -> Unit = {
        try {
            AnalyticsRepository.getInstance().track("${getConfirmButtonTestTag()}:clicked")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onConfirmButtonTapped()
    }

    fun getOnDismissButtonTappedWithAnalytics(): () -> Unit = {
        try {
            AnalyticsRepository.getInstance().track("${getDismissButtonTestTag()}:clicked")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onDismissButtonTapped()
    }

    // AlertDialog calls this on a back press or outside tap. The event uses the bare testTag with
    // a ":dismissed" suffix.
    fun getOnDismissRequestWithAnalytics(): () -> Unit = {
        try {
            AnalyticsRepository.getInstance().track("$testTag:dismissed")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onDismissRequest()
    }
}

@Composable
fun GeneralAlertDialog(dialog: GeneralAlertDialog) {
  // Keyed on testTag, so the shown event fires once when the dialog enters composition and again
  // only if testTag changes, not on every recomposition.
  LaunchedEffect(dialog.testTag) {
    try {
      AnalyticsRepository.getInstance().track("${dialog.testTag}:shown")
    } catch (e: Exception) {
      // Fail silently
    }
  }

  // StringWrapper arguments are replaced by their resolve() result so the format string receives
  // plain values, while other arguments pass through unchanged.
  val title = if (dialog.titleArgs.isNotEmpty()) {
    val processedArgs = dialog.titleArgs.map { arg ->
      when (arg) {
        is StringWrapper -> arg.resolve()
        else -> arg
      }
    }
    stringResource(dialog.titleRes, *processedArgs.toTypedArray())
  } else {
    stringResource(dialog.titleRes)
  }

  // A null messageRes yields a null message, which leaves out the message Text below; arguments
  // are handled as for the title.
  val message = dialog.messageRes?.let { messageRes ->
    if (dialog.messageArgs.isNotEmpty()) {
      val processedArgs = dialog.messageArgs.map { arg ->
        when (arg) {
          is StringWrapper -> arg.resolve()
          else -> arg
        }
      }
      stringResource(messageRes, *processedArgs.toTypedArray())
    } else {
      stringResource(messageRes)
    }
  }

  AlertDialog(
      onDismissRequest = dialog.getOnDismissRequestWithAnalytics(),
      modifier = Modifier.testTag(dialog.testTag),
      title = {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
      },
      text = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
          if (message != null) {
            Text(
                text = message,
                textAlign = TextAlign.Center,
            )
          }
          // The spinner sits under the message in the same centered column, so a dialog can show
          // both.
          if (dialog.isLoadingSpinnerVisible) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(8.dp)
                    .size(32.dp)
            )
          }
        }
      },
      confirmButton = {
        if (dialog.isConfirmButtonVisible) {
          // Both branches override the filled tonal defaults, so even a non-destructive confirm
          // uses the strong primary fill.
          val buttonColors = if (dialog.isConfirmButtonDestructive) {
            // Destructive actions use error colors
            ButtonDefaults.filledTonalButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.error
            )
          } else {
            // Standard primary actions
            ButtonDefaults.filledTonalButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
          }

          // When enabled is false the button ignores clicks, so no clicked event is tracked.
          FilledTonalButton(
              onClick = dialog.getOnConfirmButtonTappedWithAnalytics(),
              modifier = Modifier.testTag(dialog.getConfirmButtonTestTag()),
              enabled = dialog.isConfirmButtonEnabled,
              colors = buttonColors
          ) {
            Text(stringResource(dialog.confirmButtonStringRes))
          }
        }
      },
      dismissButton = {
        if (dialog.isDismissButtonVisible) {
          // This button tracks ":clicked" under its own tag, separate from the ":dismissed" event
          // of onDismissRequest, so analytics can tell a tap here from a back press or outside
          // tap.
          TextButton(
              onClick = dialog.getOnDismissButtonTappedWithAnalytics(),
              modifier = Modifier.testTag(dialog.getDismissButtonTestTag()),
              enabled = dialog.isDismissButtonEnabled,
          ) {
            Text(
                text = stringResource(dialog.dismissButtonStringRes),
            )
          }
        }
      },
  )
}
