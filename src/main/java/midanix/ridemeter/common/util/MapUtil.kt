/*
 * Converts a dp value to pixels with the display density and truncates the result: 10dp at density
 * 2.75 gives 27.
 */
package midanix.ridemeter.common.util

import android.content.Context
import android.util.TypedValue

fun Context.dpToPx(dp: Float): Int {
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp,
        this.resources.displayMetrics
    )
    return px.toInt()
}
