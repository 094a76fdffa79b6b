/*
 * Holds fixed pieces of composable content for the incoming dispatch screen, each drawing only
 * resource-backed text, icons or a tinted map pin with no parameters or state. Lambdas with a
 * RowScope receiver fit row-scoped slots such as Material3 button content. The plain ones fit
 * other composable slots. Labels are resolved through stringResource at composition time, so they
 * follow the device locale.
 */
package midanix.ridemeter.screens.dispatchincoming

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FmdGood
import androidx.compose.material.icons.outlined.Hail
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Because the values live in an object, each lambda is built once on first access and the same
 * instance is handed out on every recomposition, rather than a new one each time.
 */
@Suppress("ktlint")
internal object ComposableSingletonsIncomingDispatchScreen {

    // Map pin with the pickup marker drawn on top
    internal val `lambda$-1775832577`: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.g_map_pin),
            contentDescription = stringResource(R.string.pin),
            modifier = Modifier.shadow(8.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
        )
        Icon(
            imageVector = Icons.Outlined.Hail,
            contentDescription = null,
            modifier = Modifier
                .size(42.dp)
                .padding(9.dp)
                .background(MaterialTheme.colorScheme.onSurface, CircleShape),
            tint = MaterialTheme.colorScheme.surface
        )
    }

    /**
     * Only a Text is emitted, so the surrounding slot decides typography and colour through its
     * content defaults.
     */
    internal val `lambda$1387945922`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }

    internal val `lambda$506846361`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$-1780581021`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.accept))
    }

    internal val `lambda$1568725274`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.navigate))
    }

    /**
     * Both icon lambdas share the same location description, so screen readers announce them alike
     * even though their glyphs differ.
     */
    internal val `lambda$-642996826`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Hail, contentDescription = stringResource(R.string.location))
    }

    internal val `lambda$-1382182549`: @Composable () -> Unit = {
        Icon(Icons.Outlined.FmdGood, contentDescription = stringResource(R.string.location))
    }

    internal val `lambda$-1760287356`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.navigate))
    }

    internal val `lambda$-352988937`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * These two plain lambdas emit unstyled text, so the calling layout supplies any emphasis or
     * spacing.
     */
    internal val `lambda$-1333997166`: @Composable () -> Unit = {
        Text(stringResource(R.string.choose_navigation_option))
    }

    internal val `lambda$-1333402590`: @Composable () -> Unit = {
        Text(stringResource(R.string.ask_which_navigation_app_to_use_everytime))
    }
}
