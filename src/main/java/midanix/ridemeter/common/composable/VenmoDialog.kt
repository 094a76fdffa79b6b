package midanix.ridemeter.common.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.util.generateQRCode
import midanix.ridemeter.repository.CurrencyRepository
import java.util.Locale

@Composable
fun VenmoDialog(
  qrCodeParams: QrCodeParams,
  onDismissRequest: () -> Unit,
  darkTheme: Boolean? = null,
) {
  Dialog(onDismissRequest = onDismissRequest) {
    Surface(tonalElevation = 8.dp) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        val username = qrCodeParams.username
        val amount = qrCodeParams.amount
        // getInstance is called on every recomposition, and collectAsState subscribes the dialog
        // to the repository's current currency.
        val currency by CurrencyRepository.getInstance().currency.collectAsState()
        val formattedAmount = CurrencyUtil.formatAmount(amount, currency.currencyCode)
        // Locale.US keeps a dot decimal separator in the link whatever the device locale, so 12.5
        // becomes "12.50" rather than "12,50" under a German locale; only this raw value, never
        // the currency-formatted one, goes into the link.
        val raw = String.format(Locale.US, "%.2f", amount)

        Text(
          text = stringResource(R.string.venmo_me, formattedAmount),
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
          text = stringResource(R.string.username, username),
          style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Scan with camera label
        Text(
          text = LocalContext.current.getString(R.string.scan_with_camera),
          style = MaterialTheme.typography.bodyLarge,
        )

        // Combines txn=pay, the username, the two-decimal amount and the localized note string
        // into the pay link that the QR code encodes.
        val qrCodeText = "venmo://paycharge?txn=pay&recipients=$username&amount=$raw&note=${LocalContext.current.getString(R.string.venmo_payment_note)}"
        // Nothing is remembered, so the bitmap is rebuilt on each recomposition at 200 by 200
        // pixels. Its colors follow darkTheme when given, or the system theme when it is null.
        val bitmap = generateQRCode(
          text = qrCodeText,
          width = 200,
          height = 200,
          isDarkTheme = darkTheme ?: isSystemInDarkTheme(),
        ).asImageBitmap()

        // FillBounds stretches the 200-pixel bitmap to a 200 dp square, so on screens denser than
        // one pixel per dp the QR modules are scaled up.
        Image(
          bitmap = bitmap,
          contentDescription = stringResource(R.string.qr_code),
          modifier = Modifier.size(200.dp),
          contentScale = ContentScale.FillBounds,
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Button label in large, bold font
        Text(
          text = stringResource(R.string.venmo_button_label),
          fontSize = 28.sp,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleLarge,
        )
      }
    }
  }
}
