/*
 * Turns an AppCompatDelegate night-mode constant into the localized off, on or system label.
 */
package midanix.ridemeter.support

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Composable
internal fun NightModeValueText(nightMode: Int) {
    Text(
        when (nightMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> stringResource(R.string.off)
            AppCompatDelegate.MODE_NIGHT_YES -> stringResource(R.string.on)
            // This case and every unmatched mode, such as MODE_NIGHT_AUTO_BATTERY, show the same
            // system label.
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> stringResource(R.string.system)
            else -> stringResource(R.string.system)
        }
    )
}
