/*
 * Draws a QrCodeState as an image, skipping it when hidden or when no bitmap exists yet, and makes
 * it clickable only if the state has a handler.
 */
package midanix.ridemeter.screens.base.uistate.component.qrcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
fun QrCodeFromState(
    qrCodeState: QrCodeState,
    modifier: Modifier = Modifier,
) {
    if (!qrCodeState.isVisible) return

    val context = LocalContext.current
    // Null while the encoded text is empty, such as before the state's provider returns; that
    // later update recomposes and draws it.
    val bitmap = qrCodeState.generateBitmap() ?: return

    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = qrCodeState.contentDescription?.resolve(context),
        modifier = modifier
            .size(qrCodeState.size)
            .testTag(qrCodeState.testTag)
            .then(
                when {
                    // Context handler wins when both are set; with neither, no clickable is added.
                    qrCodeState.onClickWithContext != null -> Modifier.clickable { qrCodeState.onClickWithContextAndAnalytics?.invoke(context) }
                    qrCodeState.onClick != null -> Modifier.clickable { qrCodeState.onClickWithAnalytics?.invoke() }
                    else -> Modifier
                },
            ),
    )
}
