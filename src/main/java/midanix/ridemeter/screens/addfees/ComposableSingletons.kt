/*
 * Keeps the add-fees screen's title, icons, spacer and button labels as composable lambdas in one
 * object. Each lambda is created once, when the object is first used, and can then be passed as a
 * slot argument. Strings are looked up with stringResource during composition, so they follow the
 * current locale.
 */
package midanix.ridemeter.screens.addfees

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

internal object ComposableSingletons {
    val addFeesTitle: @Composable () -> Unit  = {
        Text(stringResource(R.string.add_fees))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    /**
     * The LazyItemScope receiver lets this fixed 100 dp gap be passed straight in as lazy list
     * item content.
     */
    val lazyItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    /**
     * The RowScope receiver fits row-based content slots such as a button's, and the text uses the
     * theme's error color.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }

    val memoLabel: @Composable () -> Unit = { Text(stringResource(R.string.memo)) }

    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

    val deleteFeeText: @Composable () -> Unit = { Text(stringResource(R.string.delete_fee)) }

    /**
     * The content description gives screen readers the remove action, and the tint uses the
     * theme's error color.
     */
    val removeFeeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.remove_fee),
            tint = MaterialTheme.colorScheme.error
        )
    }


}
