package midanix.ridemeter.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object UiUtils {
    /**
     * Loads drawableRes tinted with the colour the theme gives colorAttrRes; untinted when the
     * theme has no such attribute.
     */
    fun getDrawable(context: Context, drawableRes: Int, colorAttrRes: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return null
        val typedValue = TypedValue()
        if (context.theme.resolveAttribute(colorAttrRes, typedValue, true)) {
            val color = if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId) else typedValue.data
            DrawableCompat.setTint(drawable, color)
        }
        return drawable
    }
}
