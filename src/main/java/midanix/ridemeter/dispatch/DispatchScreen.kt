/*
 * Shows a card for the view model's current dispatch, or nothing when there is none.
 * DispatchScreen collects the view model's flows, works out the accepted and expired flags, and
 * passes plain values and callbacks to DispatchScreenImpl. DispatchScreenImpl picks the header
 * text, the progress bar colour, the user block and the button set from those flags. DispatchFrom
 * shows the other party of the dispatch, and AcceptAndDismissRowButton draws the action row,
 * replacing it with a spinner while a request is in progress.
 */
package midanix.ridemeter.dispatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.compose.ComposeUtil

/**
 * While isLoading, a single 24dp spinner replaces both buttons. Otherwise the dismiss button
 * always appears, and the positive button appears only when both its text and its action are
 * non-null. With two buttons, equal weights split the row in half; with one, the dismiss button
 * fills the row.
 */
@Composable
private fun AcceptAndDismissRowButton(
  isLoading: Boolean,
  leaveColor: Color,
  negativeButtonText: String,
  positiveButtonText: String?,
  dismissDispatch: () -> Unit,
  acceptDispatch: (() -> Unit)?,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.Top,
  ) {
    if (isLoading) {
      CircularProgressIndicator(modifier = Modifier.size(24.dp))
    } else {
      Button(
        onClick = dismissDispatch,
        modifier = Modifier
          .weight(1f)
          .padding(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = leaveColor),
      ) {
        Text(negativeButtonText)
      }
      if (positiveButtonText != null && acceptDispatch != null) {
        Button(
          onClick = acceptDispatch,
          modifier = Modifier
            .weight(1f)
            .padding(4.dp),
        ) {
          Text(positiveButtonText)
        }
      }
    }
  }
}

@Composable
fun DispatchScreen(
  viewModel: DispatchViewModel,
) {
  val currentDispatch by viewModel.currentDispatch.collectAsState()
  // The progress starts at 0f, so the bar is drawn empty until the flow emits its first value.
  val dispatchProgress by viewModel.dispatchProgress.collectAsState(0f)
  val isDispatchExpired by viewModel.isDispatchExpired.collectAsState()
  val isOutboundDispatch by viewModel.isOutboundDispatch.collectAsState()
  val isLoading by viewModel.isLoading.collectAsState()

  // A null dispatch, or a null link anywhere in the chain, counts as not accepted.
  val isDispatchAccepted = currentDispatch?.dispatch?.target_accepted_dispatch ?: false
  // Expiry counts only while the target has not accepted. For example, expired true and accepted
  // true gives false, so an accepted dispatch never shows the expired header, the error-coloured
  // bar or the expired button set.
  val isDispatchMarkedAsExpired = isDispatchExpired && currentDispatch?.dispatch?.target_accepted_dispatch != true

  DispatchScreenImpl(
    currentDispatch,
    dispatchProgress,
    isDispatchMarkedAsExpired,
    isOutboundDispatch,
    isLoading,
    isDispatchAccepted,
    acceptDispatch = { viewModel.acceptDispatch() },
    launchNavigation = { viewModel.launchNavigation() },
    dismissDispatch = { viewModel.dismissDispatch() },
  )
}

@Composable
fun DispatchScreenImpl(
  dispatchResponseBody: ApiService.DispatchResponseBody?,
  dispatchProgress: Float,
  isDispatchExpired: Boolean,
  isOutboundDispatch: Boolean,
  isLoading: Boolean,
  isDispatchAccepted: Boolean,
  acceptDispatch: () -> Unit,
  launchNavigation: () -> Unit,
  dismissDispatch: () -> Unit,
) {
  // Returning early leaves the screen empty while there is no dispatch to show.
  if (dispatchResponseBody == null) {
    return
  }

  Card(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
  ) {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Expiry takes priority over every other state, and acceptance over direction. For example,
      // outbound, not accepted and not expired gives outbond_dispatch, while incoming and accepted
      // gives dispatch_accepted.
      val topText = when {
        isDispatchExpired -> stringResource(R.string.dispatch_expired)
        isOutboundDispatch -> when {
          isDispatchAccepted -> stringResource(R.string.dispatch_accepted)
          else -> stringResource(R.string.outbond_dispatch)
        }
        else -> when {
          isDispatchAccepted -> stringResource(R.string.dispatch_accepted)
          else -> stringResource(R.string.incoming_dispatch)
        }
      }

      Text(
        topText,
        modifier = Modifier
          .fillMaxWidth()
          .padding(bottom = 16.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge,
      )

      val colorOnErrorContainer = ComposeUtil.getColor(R.attr.colorOnErrorContainer)

      // Once the dispatch has expired, the bar switches to the theme's on-error-container colour,
      // the same colour the dismiss button uses.
      val linearProgressColor = when {
        !isDispatchExpired -> ProgressIndicatorDefaults.linearColor
        else -> colorOnErrorContainer
      }

      // The countdown bar is hidden once the dispatch is accepted, since the accepted state has
      // nothing left to wait for.
      if (!isDispatchAccepted) {
        LinearProgressIndicator(
          progress = dispatchProgress,
          modifier = Modifier
            .fillMaxWidth(1.0f)
            .padding(bottom = 8.dp),
          color = linearProgressColor,
        )
      }

      // The three weighted spacers split any leftover height of the column equally among the gaps
      // between header, user block, address and buttons.
      Spacer(Modifier.weight(1f))

      // Dispatcher
      if (isOutboundDispatch) {
        // Only outbound dispatches change their wording on acceptance; incoming ones always use
        // dispatch_from.
        if (isDispatchAccepted) {
          DispatchFrom(dispatchResponseBody, R.string.outbound_dispatch_user_accepted, isOutboundDispatch)
        } else {
          DispatchFrom(dispatchResponseBody, R.string.outbound_dispatch_user, isOutboundDispatch)
        }
      } else {
        DispatchFrom(dispatchResponseBody, R.string.dispatch_from, isOutboundDispatch)
      }

      Spacer(Modifier.weight(1f))

      // Address
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Default.PinDrop, null)
        Text(dispatchResponseBody.dispatch.dispatch_location.address)
      }

      Spacer(Modifier.weight(1f))

      // Buttons
      if (isOutboundDispatch || isDispatchExpired || isDispatchAccepted) {
        val positiveDispatchButtonText = when {
          // For example, outbound and accepted gives null, so only Dismiss is shown; incoming and
          // accepted gives the navigate text.
          isOutboundDispatch || !isDispatchAccepted -> null
          else -> stringResource(R.string.navigate)
        }

        // The action is derived from the text, so the two are null together and pass the row's
        // check together.
        val positiveButtonAction = when {
          positiveDispatchButtonText != null -> launchNavigation
          else -> null
        }

        AcceptAndDismissRowButton(
          isLoading,
          colorOnErrorContainer,
          stringResource(R.string.dismiss),
          positiveDispatchButtonText,
          dismissDispatch,
          positiveButtonAction,
        )
      } else {
        // Only a pending, unexpired incoming dispatch reaches here. Reject calls the same
        // dismissDispatch callback as Dismiss.
        AcceptAndDismissRowButton(
          isLoading,
          colorOnErrorContainer,
          stringResource(R.string.reject_dispatch),
          stringResource(R.string.accept_dispatch),
          dismissDispatch,
          acceptDispatch,
        )
      }
    }
  }
}

@Composable
private fun DispatchFrom(
  body: ApiService.DispatchResponseBody,
  stringRes: Int,
  isOutboundDispatch: Boolean,
) {
  // Outbound dispatches show the user they were sent to; incoming dispatches show the user who
  // sent them.
  val user = if (isOutboundDispatch) {
    body.target_user
  } else {
    body.dispatcher_user
  }

  val fullName = user.full_name
  // With a full name, the formatted line carries the name and the email appears on a smaller line
  // below. Without one, the email goes into the formatted line itself.
  if (fullName != null) {
    Text(
      stringResource(stringRes, fullName),
      modifier = Modifier
        .fillMaxWidth(),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      user.email,
      modifier = Modifier
        .padding(0.dp)
        .fillMaxWidth(),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyMedium,
    )
  } else {
    Text(
      stringResource(stringRes, user.email),
      modifier = Modifier
        .padding(0.dp)
        .fillMaxWidth(),
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyLarge,
    )
  }

  // The seen mark depends only on has_target_viewed, so it shows for both directions.
  if (body.dispatch.has_target_viewed) {
    Row(
      modifier = Modifier
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier
          .size(16.dp)
          .padding(end = 2.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
      Text(
        stringResource(R.string.dispatch_seen_by_user),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
}
