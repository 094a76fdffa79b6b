/*
 * Composable helper that turns a theme color attribute into a Compose Color using the current
 * context's theme.
 */
package midanix.ridemeter.compose

import android.content.Context
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource

object ComposeUtil {
    // Resolves a theme color attribute to its color resource.
    @Composable
    fun getColor(id: Int): Color {
        val attr = LocalContext.current.getColorFromAttrs(id)
        return colorResource(id = attr.resourceId)
    }

    private fun Context.getColorFromAttrs(attr: Int): TypedValue {
        val typedValue = TypedValue()
        // Passing true resolves references, so resourceId names the final color resource rather
        // than another attribute.
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue
    }
}
