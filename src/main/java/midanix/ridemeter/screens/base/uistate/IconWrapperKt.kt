/*
 * Resolves an IconWrapper to an ImageVector during composition: a Vector returns its icon, and a
 * Resource loads its vector resource.
 */
package midanix.ridemeter.screens.base.uistate

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

@Composable
fun IconWrapper.resolve(): ImageVector {
    return when (this) {
        is IconWrapper.Vector -> this.icon
        is IconWrapper.Resource -> ImageVector.vectorResource(this.iconRes)
    }
}
