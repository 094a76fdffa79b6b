/*
 * Renders a trip request link as a QR code between a title and an explanation, all centred in one
 * padded column. The bitmap is generated from the link and the system theme, converted for
 * Compose, remembered, and then drawn at a fixed size.
 */
package midanix.ridemeter.fare_estimate

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.common.util.generateQRCode

/**
 * Shows the trip request link as a QR code, so a rider can scan it and enter a destination on
 * their own device.
 */
@Composable
fun TripRequestQrCodeScreen(qrCodeUrl: String) {
    val isDarkTheme = isSystemInDarkTheme()
    // The bitmap is only rebuilt when the link or the theme changes.
    val bitmap = remember(qrCodeUrl, isDarkTheme) {
        // The bitmap is generated at 600 by 600 pixels with the theme flag passed on, then scaled
        // into the 280 dp image. FillBounds stretches it to fill the box, and since both are
        // square it stays square.
        generateQRCode(qrCodeUrl, 600, 600, isDarkTheme).asImageBitmap()
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = stringResource(R.string.trip_request_qr_code), style = MaterialTheme.typography.titleLarge)
        Image(
            bitmap = bitmap,
            contentDescription = stringResource(R.string.trip_request_qr_code_content_description),
            modifier = Modifier.size(280.dp),
            contentScale = ContentScale.FillBounds,
        )
        // The explanation is centred so it lines up under the centred code.
        Text(
            text = stringResource(R.string.this_allows_the_rider_to_scan_a_qr_code_and_enter_a_destination_on_their_device),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
