/*
 * Renders the body of the fleet subscription warning dialog as one composable lambda. The lambda
 * is held in an object, so every caller gets the same instance. A scrollable, centred column first
 * shows a fleet icon joined to a payment icon by a dashed line with an error-coloured cross. Below
 * that come the resolved description, a recheck button that is always shown, and up to three more
 * buttons, each shown only when its isVisible flag is set. An error message appears last, only
 * when one is present. Everything shown is read from FleetSubscriptionWarningUiState, and nothing
 * here holds state of its own.
 */
package midanix.ridemeter.screens.fleetsubscriptionwarning

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState

internal object ComposableSingletonsFleetSubscriptionWarningDialog {
  /**
   * The ui state is the only input, and the whole tree below is rebuilt from it on each
   * recomposition.
   */
  val dialogContent: @Composable (FleetSubscriptionWarningUiState) -> Unit = { uiState ->
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()).fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // spacedBy with CenterHorizontally keeps the three header items grouped in the middle of the
      // row instead of spread across its full width.
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = Icons.Filled.Groups,
          contentDescription = stringResource(R.string.fleet_groups),
          modifier = Modifier
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .size(60.dp)
            .padding(8.dp),
          tint = MaterialTheme.colorScheme.onPrimary,
        )
        // Dashed line with a disconnected marker between the fleet and payment icons
        Box(
          modifier = Modifier.width(116.dp),
          contentAlignment = Alignment.Center,
        ) {
          // dashPathEffect takes pixel lengths, so 4dp is converted with the current density. The
          // equal on and off intervals give 4dp dashes with 4dp gaps, for example 8px each at
          // density 2.0.
          val dashLength = with(LocalDensity.current) { 4.dp.toPx() }
          // The canvas is 4dp tall and the stroke is 4dp wide along its vertical centre, so the
          // line exactly fills the canvas height across the 116dp box.
          Canvas(modifier = Modifier.fillMaxWidth().height(4.dp)) {
            drawLine(
              color = Color.Gray,
              start = Offset(0f, size.height / 2),
              end = Offset(size.width, size.height / 2),
              strokeWidth = 4.dp.toPx(),
              pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f),
            )
          }
          // The cross is declared after the Canvas in the same centred Box, so it is drawn on top
          // of the middle of the dashed line.
          Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.disconnected),
            modifier = Modifier
              .background(MaterialTheme.colorScheme.error, CircleShape)
              .size(24.dp)
              .padding(4.dp),
            tint = Color.White,
          )
        }
        Icon(
          imageVector = Icons.Filled.CreditCard,
          contentDescription = stringResource(R.string.payment),
          modifier = Modifier
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .size(60.dp)
            .padding(8.dp),
          tint = MaterialTheme.colorScheme.onSurface,
        )
      }
      Text(
        text = uiState.descriptionText.resolve(),
        modifier = Modifier.padding(horizontal = 8.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
      )
      // This spacer is itself a column item, so it adds to the 16dp spacedBy gaps on both sides.
      // The result is 16 + 16 + 16 = 48dp between the description and the first button.
      Spacer(modifier = Modifier.height(16.dp))
      // The recheck button is rendered unconditionally, unlike the buttons that follow.
      ButtonFromState(uiState.recheckButton, modifier = Modifier.fillMaxWidth())
      // When several optional buttons are visible they stack in this fixed order: contact us,
      // delete fleet, leave fleet.
      if (uiState.contactUsButton.isVisible) {
        ButtonFromState(uiState.contactUsButton, modifier = Modifier.fillMaxWidth())
      }
      if (uiState.deleteFleetButton.isVisible) {
        ButtonFromState(uiState.deleteFleetButton, modifier = Modifier.fillMaxWidth())
      }
      if (uiState.leaveFleetButton.isVisible) {
        ButtonFromState(uiState.leaveFleetButton, modifier = Modifier.fillMaxWidth())
      }
      // errorMessage is used as a plain string, not resolved like the description, and the text is
      // skipped entirely when it is null.
      uiState.errorMessage?.let { errorMessage ->
        Text(
          text = errorMessage,
          color = MaterialTheme.colorScheme.error,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }
}
