/*
 * Wraps a Google Mobile Ads banner view in a composable so that a Compose layout can show a
 * standard-size banner, stretched to full width and tagged for UI tests.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun BannerAd(adUnitId: String, modifier: Modifier = Modifier) {
    // The factory runs only when the view is first created, and no update block is given, so a
    // later change to adUnitId does not reach a banner already on screen.
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                this.adUnitId = adUnitId
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .testTag("banner_ad"),
    )
}
