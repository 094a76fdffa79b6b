/*
 * Holds three composable content lambdas as shared values: two `Text` labels for button slots with
 * a `RowScope` receiver, and one back-arrow `Icon`. Each looks up its string through
 * `stringResource` when composed, so the text follows the current locale.
 */
package midanix.ridemeter.screens.base

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import midanix.ridemeter.R

/**
 * Each value lives in an object, so it is created once and the same lambda instance is reused
 * wherever it is passed.
 */
object ComposableSingletonsBaseViewKt {
    // "Dismiss" label for a text button
    internal val `lambda$771584284`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.dismiss),
        )
    }

    // "Retry" label for a button
    internal val `lambda$-910076138`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.retry),
        )
    }

    // Back navigation icon
    internal val `lambda$2044571106`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }
}
