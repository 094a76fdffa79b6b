package midanix.ridemeter.item_decorators

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/** A plain divider (the theme's list divider) under each row of a vertical list. */
class SimpleDividerItemDecoration(context: Context) : DividerItemDecoration(context, VERTICAL)
