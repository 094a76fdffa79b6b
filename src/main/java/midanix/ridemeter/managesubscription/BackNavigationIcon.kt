/*
 * Draws a back-arrow icon button that calls the given callback on every tap; the caller decides
 * what going back does.
 */
package midanix.ridemeter.managesubscription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackNavigationIcon(onBackPressed: () -> Unit) {
    IconButton(onClick = { onBackPressed() }) {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
    }
}
