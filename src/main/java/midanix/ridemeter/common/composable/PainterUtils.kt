/*
 * Turns a drawable resource into a bitmap-backed Painter for Compose. It returns null instead of
 * throwing when the drawable is missing or cannot be loaded.
 */
package midanix.ridemeter.common.composable

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

@Composable
fun safePainterResource(context: Context, resId: Int): Painter? {
    return try {
        val drawable = ContextCompat.getDrawable(context, resId)
        drawable?.let {
            // toBitmap draws the drawable at its intrinsic size by default.
            BitmapPainter(it.toBitmap().asImageBitmap())
        }
    } catch (e: Exception) {
        null
    }
}
