/*
 * Holds one shared composable that draws the trip-request QR code with an explanatory caption
 * under it. TripRequestQrCodeDialog passes it to BaseView as the success content.
 */
package midanix.ridemeter.screens.triprequestqrcodedialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeFromState

object ComposableSingletonsTripRequestQrCodeDialogKt {
  /**
   * The children are laid out full width and centred horizontally, with 16 dp between the QR code
   * and its caption.
   */
  internal val qrCodeContent: @Composable (TripRequestQrCodeDialogUiState) -> Unit =
      { uiState: TripRequestQrCodeDialogUiState ->
    Column(modifier=Modifier.fillMaxWidth(),
        verticalArrangement=Arrangement.spacedBy(16.dp),
        horizontalAlignment=Alignment.CenterHorizontally) {
      val qrCodeState = uiState.qrCodeState
      // With no QR code state the column stays empty, so the code and the caption appear together
      // or not at all.
      if (qrCodeState != null) {
        QrCodeFromState(qrCodeState)
        Text(stringResource(R.string.this_allows_the_rider_to_scan_a_qr_code_and_enter_a_destination_on_their_device),
            textAlign=TextAlign.Center,
            style=MaterialTheme.typography.bodyMedium)
      }
    }
  }
}
