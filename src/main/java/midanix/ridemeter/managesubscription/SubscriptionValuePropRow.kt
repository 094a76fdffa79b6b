/*
 * Draws one value-prop line: a small check or lock icon, a gap, and then the prop's text. When the
 * prop has a link, the text uses the theme's primary colour, and tapping it opens the link through
 * openLinks. Otherwise the text is plain body text. A spacer after the row separates it from the
 * next item.
 */
package midanix.ridemeter.managesubscription

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SubscriptionValuePropRow(prop: SubscriptionValueProp) {
    // Locked value props are dimmed
    val alpha = if (prop.isChecked) 1f else 0.5f
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the text share the same alpha, so a locked prop is dimmed as a whole.
        Icon(
            imageVector = if (prop.isChecked) Icons.Default.Check else Icons.Default.Lock,
            contentDescription = "edit",
            modifier = Modifier
                .size(16.dp)
                .alpha(alpha),
        )
        Spacer(modifier = Modifier.padding(4.dp))
        if (prop.link != null) {
            // If no app can handle this link, openLinks logs an analytics event instead of the tap
            // failing.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(prop.link))
            val context = LocalContext.current
            Text(
                text = AnnotatedString(prop.valueProp),
                modifier = Modifier
                    .alpha(alpha)
                    .clickable { openLinks(context, intent) },
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            Text(
                text = prop.valueProp,
                modifier = Modifier.alpha(alpha),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    // This spacer sits outside the Row and adds 8dp of empty space (4dp padding on each side)
    // after the row.
    Spacer(modifier = Modifier.padding(4.dp))
}
